/*
 * Tests SDK initialization against the local config server, where TestEnv.initialize returns the
 * initialization listener's states in order. A known key must store the server's timeouts with
 * fallbacks, apply and persist the Datadog level, and describe the device. An unknown key and an
 * unreachable server must fail with their response details and put the timeouts back to 15000, the
 * value later tests rely on.
 */
package com.eltetor.mobileadssdk

import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.DatadogLevel
import com.eltetor.mobileadssdk.internal.HttpTimeouts
import com.eltetor.mobileadssdk.internal.LoadTimeouts
import com.eltetor.mobileadssdk.internal.PreferencesStore
import com.eltetor.mobileadssdk.internal.SdkInitializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    @After
    fun stopServer() = TestEnv.server.stop()

    @Test
    fun knownKeyInitializesAndAppliesTheServerTimeoutsAndDatadogLevel() {
        // Load -1, read 0 and max -5 each exercise a different fallback branch, and datadog 3 must
        // map to DatadogLevel.FULL.
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to """{"can_continue":true,"datadog":3,"timeouts":{"load":-1,"read":0,"max":-5}}"""))
        assertEquals(listOf("INITIALIZING", "INITIALIZED_SUCCESS"), TestEnv.initialize())
        assertTrue(SdkInitializer.initialized)
        // -1 means no limit; 0 and anything below -1 fall back to 15000.
        assertEquals(Int.MAX_VALUE, LoadTimeouts.loadTimeoutMs)
        assertEquals(15000, LoadTimeouts.readTimeoutMs)
        assertEquals(15000, LoadTimeouts.maxTimeoutMs)
        assertEquals(DatadogLevel.FULL, BMALog.dataDogLogLevel)
        // The level is also persisted; the default of -1 makes a missing key fail the check.
        assertEquals(3, PreferencesStore.getInstance(TestEnv.app).prefs.getInt(PreferencesStore.DATA_DOG_LEVEL_KEY, -1))
        assertEquals("2.0.0", EltetorMobileAds.getVersion())
        // The device is described in its current orientation: Robolectric's portrait 320x470.
        assertTrue(SdkInitializer.device.toString(), SdkInitializer.device.toString().endsWith(""""screen":{"width":320,"height":470}}"""))
    }

    @Test
    fun unknownKeyAndUnreachableServerFailWithTheirMessageAndResetTheTimeouts() {
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to """{"can_continue":true,"timeouts":{"load":5000,"read":6000,"max":7000}}"""))
        assertEquals(listOf("INITIALIZING", "INITIALIZED_SUCCESS"), TestEnv.initialize())
        // Positive server values stand, and the HTTP client follows the read and max values.
        assertEquals(listOf(5000, 6000, 7000), listOf(LoadTimeouts.loadTimeoutMs, LoadTimeouts.readTimeoutMs, LoadTimeouts.maxTimeoutMs))
        // HttpTimeouts exposes the same read and max values, so server timeouts reach HTTP
        // requests too.
        assertEquals(listOf(6000, 7000), listOf(HttpTimeouts.READ_TIMEOUT_MS, HttpTimeouts.REQUEST_TIMEOUT_MS))

        // The unknown key still gets an HTTP 200, but the response does not allow continuing, and
        // that becomes a failure.
        assertEquals(
            listOf("INITIALIZING", "INITIALIZED_FAILURE Initialization failed. Response code: 200; Message: OK; CanContinue: false"),
            TestEnv.initialize("unknown-key"),
        )
        // The reset follows the listener, on the init thread.
        TestEnv.until(5000) { !SdkInitializer.initialized && LoadTimeouts.loadTimeoutMs == 15000 }
        assertEquals(listOf(15000, 15000), listOf(LoadTimeouts.readTimeoutMs, LoadTimeouts.maxTimeoutMs))

        // With the server stopped, the response code is -1 and the message is whatever the
        // connection error was, so only its shape is checked.
        TestEnv.server.stop()
        val heard = TestEnv.initialize()
        assertEquals("INITIALIZING", heard[0])
        assertTrue(heard[1], heard[1].matches(Regex("INITIALIZED_FAILURE Initialization failed\\. Response code: -1; Message: .+;")))
    }
}
