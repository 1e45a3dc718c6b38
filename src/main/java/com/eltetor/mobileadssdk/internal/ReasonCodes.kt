package com.eltetor.mobileadssdk.internal

/**
 * Text of the REASON macro.
 */
internal object ReasonCodes {
    fun describe(reason: Int): String = reason.toString()
}
