package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog

/**
 * Logs a caught exception as an error, "<class>: <message>", with its stack trace.
 */
internal object ErrorLogger {
    fun log(error: Throwable, tag: String, throwable: Throwable? = error) {
        BMALog.e(tag, "${error.javaClass.name}: ${error.message}", throwable)
    }
}
