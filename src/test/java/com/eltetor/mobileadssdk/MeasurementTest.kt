/*
 * Tests open measurement sessions using RecordingWebView, a WebView shadow that finishes page
 * loads at once, records every script passed to evaluateJavascript, and collects each instance in
 * a shared list. Each test starts the config server with measurement on for APP_KEY and off for
 * "off", initializes, loads and shows an interstitial through FullscreenAdActivity, and then reads
 * the session page's HTML and recorded scripts. The list must be cleared before initializing,
 * because instances from earlier tests would stay in it.
 */
package com.eltetor.mobileadssdk

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.internal.CloseButtonView
import com.eltetor.mobileadssdk.internal.MuteButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** A WebView whose pages load at once and that records the scripts it is asked to run. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    init {
        // Page loads report success through the client callbacks straight away, so the session
        // page counts as loaded without any network.
        performSuccessfulPageLoadClientCallbacks()
        // Each WebView registers itself, which lets a test find the measurement page without a
        // reference from the SDK.
        all += this
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before the default shadow behavior, so the callback still runs as
        // usual.
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static and shared by every test in the JVM; initialize() clears it.
         */
        val all = mutableListOf<RecordingWebView>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MeasurementTest {
    /**
     * The Recorder is a field, so one list collects the events of every ad this test shows.
     */
    private val recorder = TestEnv.Recorder()
    private lateinit var ad: EltetorInterstitialAd // held: the SDK keeps its listeners weakly

    @After
    fun stopServer() = TestEnv.server.stop()

    /** Starts the server (measurement on for APP_KEY, off for "off"), initializes with [keys] in turn. */
    private fun initialize(vararg keys: String) {
        RecordingWebView.all.clear()
        // The "off" config is APP_KEY's config with only the omsdk flag switched to false.
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to TestEnv.CONFIG, "off" to TestEnv.CONFIG.replace("\"omsdk\":true", "\"omsdk\":false")))
        // Each key must finish with INITIALIZED_SUCCESS before the next one is used.
        keys.forEach { assertEquals("INITIALIZED_SUCCESS", TestEnv.initialize(it).last()) }
    }

    /** Loads the ad unit and shows it as the program does: the started intent opens the activity. */
    private fun show(unit: String): ActivityController<FullscreenAdActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad = EltetorInterstitialAd(unit, host).apply { setAdListener(recorder) }
        ad.loadAd()
        TestEnv.until { recorder.events.isNotEmpty() }
        ad.showAd()
        // showAd starts an intent on the host; building the activity from that intent is what
        // actually opens the ad.
        return Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /** Plays the shown ad to its end, then taps the close button once it is enabled. */
    private fun playAndClose(activity: FullscreenAdActivity) {
        // Close is enabled only after the ad completes, so this waits for completion and then for
        // the button.
        TestEnv.until { "videoCompleted" in recorder.events }
        val close = find(activity.window.decorView, CloseButtonView::class.java)!!
        TestEnv.until { close.closeEnabled }
        close.performClick()
        TestEnv.until { "closed" in recorder.events }
        TestEnv.until { activity.isFinishing }
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** The measurement calls the session's page ran, by name (geometryChange, every 200 ms, and volumeChange left out). */
    private fun RecordingWebView.events() = scripts.map { Regex("""omsdk\.(\w+)\(("(\w+)")?""").find(it)!! }
        .map { it.groupValues[3].ifEmpty { it.groupValues[1] } }.filter { it != "geometryChange" && it != "volumeChange" }

    @Test
    fun measuredAdSendsItsEventsInOrderToAPageWithTheVerificationScript() {
        initialize(TestEnv.APP_KEY)
        // Unmuted at first (at its minimum volume the device counts as muted); muting and unmuting
        // tell the session the player's volume.
        (TestEnv.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val activity = show("inline").get()
        // Two taps mute and then unmute, producing player volume 0 and then 1 in volumeChange.
        find(activity.window.decorView, MuteButton::class.java)!!.apply { performClick(); performClick() }
        playAndClose(activity)
        val page = RecordingWebView.all.single()
        val html = page.lastLoadDataWithBaseURL.data
        // The page defines the measurement script and loads the verification resource by its URL.
        assertTrue(html.contains("var omsdk") && html.contains("<script src=\"${TestEnv.server.baseUrl}/verify.js\"></script>"))
        assertEquals(
            listOf("startSession", "loaded", "start", "impression", "firstQuartile", "midpoint", "thirdQuartile", "complete", "finishSession"),
            page.events()
        )
        // The first script starts the session and carries the verification's vendor key and
        // parameters.
        assertTrue(page.scripts[0].contains(""""vendorKey":"vendor-1"""") && page.scripts[0].contains(""""verificationParameters":"params-1""""))
        assertEquals(listOf("0", "1"), page.scripts.mapNotNull { Regex(""""volumeChange", \{"mediaPlayerVolume":(\d)""").find(it)?.groupValues?.get(1) })
    }

    @Test
    fun measurementTurnedOffByTheServerMakesNoSessionEvenAfterItWasStarted() {
        // Initializing again with "off" after APP_KEY must turn measurement off for the next show.
        initialize(TestEnv.APP_KEY, "off")
        playAndClose(show("inline").get())
        assertTrue(recorder.events.containsAll(listOf("impression", "videoCompleted", "closed")))
        // No WebView was created at all, so no session page was ever built.
        assertEquals(0, RecordingWebView.all.size)
    }

    @Test
    fun verificationWithoutAnOmidScriptIsReportedNotExecutedAndLeftOutOfTheSession() {
        initialize(TestEnv.APP_KEY)
        val shown = show("otherverify")
        // Waits until the verification is reported with reason=3 and the session page has run its
        // first script.
        TestEnv.until { "/t/vne?reason=3" in TestEnv.server.requests && RecordingWebView.all.singleOrNull()?.scripts?.isEmpty() == false }
        val page = RecordingWebView.all.single()
        // Only one script tag means the verification without an OMID script was left out of the
        // page.
        assertEquals(1, Regex("<script src=").findAll(page.lastLoadDataWithBaseURL.data).count())
        // JSON escapes every "/" as "\/", so the base URL is escaped the same way before
        // comparing.
        assertTrue(page.scripts[0].contains(""""verifications":[{"resourceUrl":"${TestEnv.server.baseUrl.replace("/", "\\/")}\/verify.js"}]"""))
        // Destroying the activity before the ad ends must still finish the session.
        shown.pause().stop().destroy()
        TestEnv.until { "finishSession" in page.events() }
    }
}
