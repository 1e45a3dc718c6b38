package com.eltetor.mobileadssdk

import com.eltetor.mobileadssdk.internal.LoadTimeouts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    @After
    fun stopServer() = TestEnv.server.stop()

    @Test
    fun knownKeyInitializesAndAppliesTheServerTimeouts() {
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to """{"can_continue":true,"datadog":3,"timeouts":{"load":-1,"read":0,"max":7000}}"""))
        assertEquals(listOf("INITIALIZING", "INITIALIZED_SUCCESS"), TestEnv.initialize())
        assertEquals(Int.MAX_VALUE, LoadTimeouts.loadTimeoutMs)
        assertEquals(15000, LoadTimeouts.readTimeoutMs)
        assertEquals(7000, LoadTimeouts.maxTimeoutMs)
    }
}
