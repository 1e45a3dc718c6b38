package com.eltetor.mobileadssdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.internal.CloseButtonView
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
        performSuccessfulPageLoadClientCallbacks()
        all += this
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val all = mutableListOf<RecordingWebView>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MeasurementTest {
    private val recorder = TestEnv.Recorder()
    private lateinit var ad: EltetorInterstitialAd // held: the SDK keeps its listeners weakly

    @After
    fun stopServer() = TestEnv.server.stop()

    /** Starts the server (measurement on for APP_KEY, off for "off"), initializes with [keys] in turn. */
    private fun initialize(vararg keys: String) {
        RecordingWebView.all.clear()
        TestEnv.startServer(mapOf(TestEnv.APP_KEY to TestEnv.CONFIG, "off" to TestEnv.CONFIG.replace("\"omsdk\":true", "\"omsdk\":false")))
        keys.forEach { assertEquals("INITIALIZED_SUCCESS", TestEnv.initialize(it).last()) }
    }

    /** Loads the ad unit and shows it as the program does: the started intent opens the activity. */
    private fun show(unit: String): ActivityController<FullscreenAdActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad = EltetorInterstitialAd(unit, host).apply { setAdListener(recorder) }
        ad.loadAd()
        TestEnv.until { recorder.events.isNotEmpty() }
        ad.showAd()
        return Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /** Plays the shown ad to its end, then taps the close button once it is enabled. */
    private fun playAndClose(activity: FullscreenAdActivity) {
        TestEnv.until { "videoCompleted" in recorder.events }
        val close = find(activity.window.decorView)!!
        TestEnv.until { close.closeEnabled }
        close.performClick()
        TestEnv.until { "closed" in recorder.events }
        TestEnv.until { activity.isFinishing }
    }

    private fun find(view: View): CloseButtonView? = view as? CloseButtonView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /** The measurement calls the session's page ran, by name (the 200 ms geometryChange left out). */
    private fun RecordingWebView.events() = scripts.map { Regex("""omsdk\.(\w+)\(("(\w+)")?""").find(it)!! }
        .map { it.groupValues[3].ifEmpty { it.groupValues[1] } }.filter { it != "geometryChange" }

    @Test
    fun measuredAdSendsItsEventsInOrderToAPageWithTheVerificationScript() {
        initialize(TestEnv.APP_KEY)
        playAndClose(show("inline").get())
        val page = RecordingWebView.all.single()
        val html = page.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("var omsdk") && html.contains("<script src=\"${TestEnv.server.baseUrl}/verify.js\"></script>"))
        assertEquals(
            listOf("startSession", "loaded", "start", "impression", "firstQuartile", "midpoint", "thirdQuartile", "complete", "finishSession"),
            page.events()
        )
        assertTrue(page.scripts[0].contains(""""vendorKey":"vendor-1"""") && page.scripts[0].contains(""""verificationParameters":"params-1""""))
    }

    @Test
    fun measurementTurnedOffByTheServerMakesNoSessionEvenAfterItWasStarted() {
        initialize(TestEnv.APP_KEY, "off")
        playAndClose(show("inline").get())
        assertTrue(recorder.events.containsAll(listOf("impression", "videoCompleted", "closed")))
        assertEquals(0, RecordingWebView.all.size)
    }

    @Test
    fun verificationWithoutAnOmidScriptIsReportedNotExecutedAndLeftOutOfTheSession() {
        initialize(TestEnv.APP_KEY)
        val shown = show("otherverify")
        TestEnv.until { "/t/vne?reason=3" in TestEnv.server.requests && RecordingWebView.all.singleOrNull()?.scripts?.isEmpty() == false }
        val page = RecordingWebView.all.single()
        assertEquals(1, Regex("<script src=").findAll(page.lastLoadDataWithBaseURL.data).count())
        assertTrue(page.scripts[0].contains(""""verifications":[{"resourceUrl":"${TestEnv.server.baseUrl.replace("/", "\\/")}\/verify.js"}]"""))
        shown.pause().stop().destroy()
        TestEnv.until { "finishSession" in page.events() }
    }
}
