/*
 * Checks which BMALog calls reach the Android log under the caller's tag and which are forwarded
 * under the "Datadog" tag, read back through Robolectric's ShadowLog. Each test undoes what it
 * changes in a finally block, stopping the server or setting the console level back to INFO, since
 * BMALog's levels outlive a single test.
 */
package com.eltetor.mobileadssdk.common

import android.util.Log
import com.eltetor.mobileadssdk.TestEnv
import com.eltetor.mobileadssdk.internal.DatadogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BMALogTest {
    private val tag = "BMALogTest"

    /** Logs one message at each level, in the order d, v, i, w, e. */
    private fun logEachLevel() {
        BMALog.d(tag, "debug")
        BMALog.v(tag, "verbose")
        BMALog.i(tag, "info")
        BMALog.w(tag, "warn")
        BMALog.e(tag, "error")
    }

    @Test
    fun datadogReceivesExactlyTheLevelsItsDatadogLevelAllows() {
        TestEnv.startServer()
        try {
            // Initialization builds the Datadog logger.
            TestEnv.initialize()
            val expected = mapOf(
                DatadogLevel.FULL to listOf(Log.DEBUG, Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR),
                DatadogLevel.INFO to listOf(Log.INFO, Log.WARN, Log.ERROR),
                DatadogLevel.ERROR to listOf(Log.ERROR),
                DatadogLevel.OFF to emptyList(),
            )
            for ((level, levels) in expected) {
                BMALog.setDataDogLogLevel(level)
                // Cleared before each level, so lines from the previous level or from
                // initialization are not counted.
                ShadowLog.clear()
                logEachLevel()
                // Only lines formatted as "[session] tag: message" for this test's tag count;
                // other Datadog lines are dropped.
                val sent = ShadowLog.getLogsForTag("Datadog").filter { "] $tag: " in it.msg }
                // Types are compared in call order, so INFO expects INFO, WARN, ERROR from the d,
                // v, i, w, e sequence.
                assertEquals(level.name, levels, sent.map { it.type })
                sent.forEach { assertTrue(it.msg, it.msg.contains("[${BMALog.sessionTag}] $tag: ")) }
            }
        } finally {
            TestEnv.server.stop()
        }
    }

    @Test
    fun consoleShowsLevelsFromItsLogLevelOnwards() {
        try {
            ShadowLog.clear()
            logEachLevel()
            // The default level is INFO.
            assertEquals(listOf(Log.INFO, Log.WARN, Log.ERROR), ShadowLog.getLogsForTag(tag).map { it.type })

            // With VERBOSE every call prints, and DEBUG comes first because the order is that of
            // the calls, not of priority.
            BMALog.setBMASLogLevel(Log.VERBOSE)
            ShadowLog.clear()
            logEachLevel()
            assertEquals(listOf(Log.DEBUG, Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR), ShadowLog.getLogsForTag(tag).map { it.type })

            BMALog.setBMASLogLevel(Log.ERROR)
            ShadowLog.clear()
            logEachLevel()
            assertEquals(listOf(Log.ERROR), ShadowLog.getLogsForTag(tag).map { it.type })
        } finally {
            BMALog.setBMASLogLevel(Log.INFO)
        }
    }
}
