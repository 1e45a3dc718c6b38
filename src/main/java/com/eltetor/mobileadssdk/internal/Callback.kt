package com.eltetor.mobileadssdk.internal

/**
 * Interface for callback invocation.
 */
internal fun interface Callback {
    /**
     * Invoke callback.
     */
    operator fun invoke()
}
