package com.eltetor.mobileadssdk.internal

/**
 * How a requested state change was handled: made, refused with a failure, or only logged.
 */
internal enum class TransitionResult {
    ACCEPTED, REJECTED, IGNORED
}
