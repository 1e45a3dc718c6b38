/*
 * Formats the current time as a local timestamp, formats millisecond counts as HH:MM:SS.mmm, and
 * parses VAST clock strings into milliseconds.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

internal object TimeFormat {
    fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(Date())

    /**
     * For example, 3723004 gives "01:02:03.004". Hours are not wrapped, so they can exceed 24.
     */
    fun formatMillis(millis: Int): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis.toLong())
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis.toLong()) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis.toLong()) % 60
        val milliseconds = millis % 1000

        return "%02d:%02d:%02d.%03d".format(hours, minutes, seconds, milliseconds)
    }

    /**
     * For example, "00:01:30.5" gives 60000 + 30500 = 90500. Input without exactly three
     * colon-separated parts returns null without logging; a non-numeric part is logged and returns
     * null.
     */
    fun parseVastTime(vastTime: String): Int? {
        return try {
            val timeComponents = vastTime.split(":")
            if (timeComponents.size != 3) return null
            (((((timeComponents[0].toInt()) * 60 * 60 * 1000) +
                    ((timeComponents[1].toInt()) * 60 * 1000)).toFloat() +
                    ((timeComponents[2].toFloat()) * 1000)).toInt())
        } catch (e: Exception) {
            BMALog.w(
                "BMAS",
                ErrorMessage.VAST_TIME_PARSE_ERROR.message,
                e
            )
            null
        }
    }
}
