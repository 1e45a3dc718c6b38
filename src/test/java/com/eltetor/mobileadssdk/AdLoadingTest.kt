/*
 * Runs Robolectric tests of ad loading against TestEnv's local server, with each app key mapped to
 * its own config JSON. setUp must run before any SDK call: it restarts the server and empties
 * AdCache, so each test initializes the SDK, loads an interstitial or rewarded unit and reads a
 * freshly parsed VastAd. The load helper returns only after the first listener event plus a 200 ms
 * grace period, so a repeated callback would show up in heard. Load timeouts live in shared static
 * state, so tearDown puts the load timeout back after the "fast" config has lowered it.
 */
package com.eltetor.mobileadssdk

import android.os.Looper
import com.eltetor.mobileadssdk.internal.Ad.AdFormat
import com.eltetor.mobileadssdk.internal.AdCache
import com.eltetor.mobileadssdk.internal.HttpClient
import com.eltetor.mobileadssdk.internal.HttpRequestMethod
import com.eltetor.mobileadssdk.internal.LoadTimeouts
import com.eltetor.mobileadssdk.internal.SdkInitializer
import com.eltetor.mobileadssdk.internal.Tracker
import com.eltetor.mobileadssdk.internal.VastAd
import com.eltetor.mobileadssdk.internal.VastTrackingEvent
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdLoadingTest {
    /**
     * load points this at the latest Recorder's own mutable event list, so it keeps filling with
     * callbacks after load has returned.
     */
    private var heard: List<String> = emptyList()
    /**
     * A getter rather than a stored value, so it follows the server that setUp starts for each
     * test.
     */
    private val base get() = TestEnv.server.baseUrl

    @Before
    fun setUp() {
        // The "fast" key's config sets a load timeout of 1, which
        // loadThatOutlastsTheServerLoadTimeoutFails initializes with to force a timeout.
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to TestEnv.CONFIG, "fast" to """{"can_continue":true,"timeouts":{"load":1}}"""))
        AdCache.adsByUnitId.clear() // an earlier test's ad would be reused instead of a new load
    }

    @After
    fun tearDown() {
        TestEnv.server.stop()
        // LoadTimeouts is static and outlives the test, so a 1 ms timeout left by the "fast"
        // config would make every later load fail.
        LoadTimeouts.loadTimeoutMs = 15000
    }

    /** Loads [unit]; [heard] is what its listener heard once the load has settled. */
    private fun load(unit: String, rewarded: Boolean = false): EltetorAd {
        // heard aliases recorder.events, so waiting on heard waits on this listener's callbacks.
        val recorder = TestEnv.Recorder().also { heard = it.events }
        val ad = if (rewarded) EltetorRewardedAd(unit, TestEnv.app).apply { setAdListener(recorder) }
        else EltetorInterstitialAd(unit, TestEnv.app).apply { setAdListener(recorder) }
        ad.loadAd()
        // Loading is asynchronous, so this blocks until the listener reports success or failure.
        TestEnv.until { heard.isNotEmpty() }
        // The 200 ms start only after the first event, so a single event in heard means no
        // duplicate arrived in that window.
        val settled = System.currentTimeMillis() + 200
        TestEnv.until { System.currentTimeMillis() > settled } // a second failure would arrive by now
        return ad
    }

    private fun cached(unit: String): VastAd {
        // The cache is filled off the calling thread; this waits for the unit's entry, and
        // single() then fails if more than one ad was cached.
        TestEnv.until { AdCache.adsByUnitId[unit]?.isNotEmpty() == true }
        return AdCache.adsByUnitId[unit]!!.single().adData
    }

    /**
     * Removing the server's base URL lets assertions compare plain paths whatever port the server
     * got.
     */
    private fun List<Tracker>.urls() = map { it.content.removePrefix(base) }

    @Test
    fun interstitialLoadsAnInLineAdWhoseImpressionFillsItsMacros() {
        TestEnv.initialize()
        val ad = load("inline")
        assertEquals(listOf("loaded"), heard)
        assertTrue(ad.isAvailable())
        val vast = cached("inline")
        assertEquals("$base/video.mp4", vast.mediaFileUrl)
        assertEquals(AdFormat.INTERSTITIAL, vast.adFormat)
        assertEquals("$base/landing", vast.clickThroughUrl)
        // Stored trackers keep their macros unfilled, such as [ADPLAYHEAD]; they are filled only
        // when sent, as the impression below shows.
        assertEquals(listOf("/t/start?ph=[ADPLAYHEAD]", "/t/progress2s"), vast.timeProgressTrackers.urls())
        assertEquals(listOf(0, 2000), vast.timeProgressTrackers.map { it.offset })
        assertEquals(listOf(0.25f, 0.5f, 0.75f), vast.percentProgressTrackers.map { it.fraction })
        assertEquals(listOf("/t/click?pos=[CLICKPOS]"), vast.clickTrackers.urls())
        assertEquals(listOf("/t/close"), vast.closeTrackers.urls())
        assertEquals(listOf("/t/error?code=[ERRORCODE]"), vast.errorTrackers.urls())
        val icon = vast.icon!!
        assertEquals("$base/image.png", icon.vastResource.resource)
        assertEquals(listOf("/t/iconview"), icon.viewTrackers.urls())
        assertEquals(listOf("/t/iconclick"), icon.clickTrackers.urls())
        val endCard = vast.companionAds.single()
        assertEquals("$base/image.png", endCard.vastResource.resource)
        assertEquals(listOf("/t/endview"), endCard.creativeViewTrackers.urls())
        assertEquals(listOf("/t/endclick"), endCard.clickTrackers.urls())
        val verification = vast.adVerifications.single()
        assertEquals("$base/verify.js", verification.javaScriptResource)
        assertEquals(listOf("/t/vne"), verification.trackingEvents!!.urls())

        // The load timeout is cancelled once the ad is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Idling 16 s passes the default 15000 ms load timeout; a timer that was still pending
        // would have added a loadFailed event.
        assertEquals(listOf("loaded"), heard)

        // A playhead of 1500 ms is expected to be formatted as 00:00:01.500 in the ph parameter.
        VastTrackingEvent.Sender.sendVastEvents(vast.impressionTrackers, vast, 1500) // playhead 1500 ms
        TestEnv.until { "/t/impression" in TestEnv.tracked() }
        val query = TestEnv.server.requests.single { it.startsWith("/t/impression?") }.substringAfter('?')
        // No '[' left in the query means every macro in the impression URL was replaced.
        assertFalse(query, '[' in query)
        val values = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // Each value must re-encode to itself, so the sender escaped it in exactly URLEncoder's
        // UTF-8 form.
        values.values.forEach { assertEquals(it, URLEncoder.encode(URLDecoder.decode(it, "UTF-8"), "UTF-8")) }
        val decoded = values.mapValues { URLDecoder.decode(it.value, "UTF-8") }
        assertEquals("serving-1", decoded["asi"])
        assertEquals("uai-1", decoded["uai"])
        assertEquals("$base/video.mp4", decoded["asset"])
        assertEquals("00:00:01.500", decoded["ph"])
        assertEquals(TestEnv.app.packageName, decoded["bundle"])
        assertEquals("fullscreen", decoded["state"])
        assertEquals(SdkInitializer.aaid, decoded["ifa"])
        // The cb value must be exactly eight digits.
        assertTrue(decoded["cb"]!!.matches(Regex("\\d{8}")))
        assertEquals("320,470", decoded["size"]) // the portrait screen's width, then height
        // The timestamp has milliseconds and a numeric zone offset, for example
        // 2000-01-01T00:00:00.000+0000.
        assertTrue(decoded["ts"]!!.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}")))
        assertTrue(decoded["mime"]!!.split(',').contains("video/mp4"))

        // A URL with a space is sent with the space escaped and its own escapes kept.
        runBlocking { HttpClient.requestAsText("$base/t/a b?x=%2F&y=%25", HttpRequestMethod.GET) }
        // The request list is the failure message, so a mismatch shows how the path was actually
        // sent.
        assertTrue(TestEnv.server.requests.toString(), "/t/a%20b?x=%2F&y=%25" in TestEnv.server.requests)
    }

    @Test
    fun rewardedLoadsAWrapperChainWithTheWrapperTrackersMerged() {
        TestEnv.initialize()
        assertTrue(load("wrapper", rewarded = true).isAvailable())
        assertEquals(listOf("loaded"), heard)
        val vast = cached("wrapper")
        assertEquals(AdFormat.REWARDED, vast.adFormat)
        assertEquals("$base/video.mp4", vast.mediaFileUrl)
        // Queries are dropped and the lists sorted so only the presence of both the inline and the
        // wrapper trackers is checked, not their order.
        assertEquals(listOf("/t/impression", "/t/w-impression"), vast.impressionTrackers.urls().map { it.substringBefore('?') }.sorted())
        assertEquals(listOf("/t/progress2s", "/t/start", "/t/w-start"), vast.timeProgressTrackers.urls().map { it.substringBefore('?') }.sorted())
        assertEquals(listOf("/t/click?pos=[CLICKPOS]", "/t/w-click"), vast.clickTrackers.urls().sorted())
        assertEquals(listOf("/t/error?code=[ERRORCODE]", "/t/w-error?code=[ERRORCODE]"), vast.errorTrackers.urls().sorted())
    }

    @Test
    fun noFillBrokenVastAndWrapperLimitFailOnceWithTheirCauseAndVastErrorCode() {
        TestEnv.initialize()
        // The server answers this unit with 204, which must fail the load and leave no ad
        // available.
        assertFalse(load("nothere").isAvailable())
        assertTrue(heard.single(), heard.single().startsWith("loadFailed No ads available. Response code: 204;"))

        load("wrapbroken")
        assertTrue(heard.single(), heard.single().startsWith("loadFailed XML parsing error: "))
        // The wrapper's own error tracker is sent with its [ERRORCODE] macro filled as 100.
        TestEnv.until { "/t/wb-error?code=100" in TestEnv.server.requests }
        // Exactly one request to that tracker, so the parse failure reported the error once.
        assertEquals(listOf("/t/wb-error?code=100"), TestEnv.server.requests.filter { it.startsWith("/t/wb-error") })

        load("loop")
        // A wrapper chain that never ends stops after 10 redirects.
        assertTrue(heard.single(), heard.single().startsWith("loadFailed Wrapper limit reached of 10 redirects."))
        // The loop's error tracker must be requested 10 times with code 302.
        TestEnv.until { TestEnv.server.requests.count { it == "/t/loop-error?code=302" } == 10 }
        // Every /t/loop request is that same URL, so no other code or tracker was sent.
        assertEquals(setOf("/t/loop-error?code=302"), TestEnv.server.requests.filter { it.startsWith("/t/loop") }.toSet())
    }

    @Test
    fun loadBeforeInitializeFailsUntilTheSdkIsInitialized() {
        TestEnv.initialize("unknown-key") // a failed init resets the state an earlier test left
        // The reset after a failed init happens asynchronously, so this waits until the SDK
        // reports itself uninitialized.
        TestEnv.until { !SdkInitializer.initialized }
        val recorder = TestEnv.Recorder()
        val ad = EltetorInterstitialAd("inline", TestEnv.app).apply { setAdListener(recorder) }
        // it is 0 and then 1, so each pass waits for that load's own failure before loading again.
        repeat(2) {
            ad.loadAd()
            TestEnv.until { recorder.events.size > it }
        }
        val notInitialized = "loadFailed Example SDK is not initialized. Call EltetorMobileAds.initialize()"
        // Each load fails on its own with the same message; nothing is cached or retried in
        // between.
        assertEquals(listOf(notInitialized, notInitialized), recorder.events)

        // The same ad object loads once the SDK has been initialized.
        TestEnv.initialize()
        ad.loadAd()
        TestEnv.until { recorder.events.size > 2 }
        assertEquals("loaded", recorder.events[2])
        assertTrue(ad.isAvailable())
    }

    @Test
    fun loadThatOutlastsTheServerLoadTimeoutFails() {
        TestEnv.initialize("fast")
        load("inline")
        // Only the first event is checked, because the late load may report more callbacks after
        // the timeout.
        assertEquals("loadFailed Loading timed out after: 1ms", heard.first())
        cached("inline") // lets the late load finish within this test
    }
}
