/*
 * Reads an Android system property by running /system/bin/getprop with the property name and
 * returning the first line of its output, with stderr merged in. The index operator does the same
 * read. Empty output gives an empty string, and any exception is logged as a warning and also
 * gives an empty string.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog

internal object SystemProperties {
    operator fun get(propName: String): String = readProperty(propName)

    internal fun readProperty(propName: String): String {
        return try {
            BMALog.d("BMAS", "Reading debug log flag")
            val process = ProcessBuilder().command("/system/bin/getprop", propName)
                .redirectErrorStream(true).start()
            val line = process.inputStream.bufferedReader().use { it.readLine() ?: "" }
            process.destroy()
            line
        } catch (e: Exception) {
            BMALog.w(
                "BMAS",
                ErrorMessage.FAILED_TO_READ_LOG_FLAG.message,
                e
            )
            ""
        }
    }
}
