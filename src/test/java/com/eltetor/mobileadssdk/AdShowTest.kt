package com.eltetor.mobileadssdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.common.VpaidJsInterface
import com.eltetor.mobileadssdk.internal.AdCache
import com.eltetor.mobileadssdk.internal.CloseButtonView
import com.eltetor.mobileadssdk.internal.CompanionAdView
import com.eltetor.mobileadssdk.internal.IconView
import com.eltetor.mobileadssdk.internal.MuteButton
import com.eltetor.mobileadssdk.internal.VideoCacheManager
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowWebView

/** Shows loaded ads through FullscreenAdActivity, as the host app's showAd() starts it. */
@RunWith(RobolectricTestRunner::class)
class AdShowTest {
    @After
    fun stopServer() = TestEnv.server.stop()

    @Test
    fun interstitialPlaysToItsEndThenShowsIconEndCardAndCloses() {
        val host = start()
        val recorder = TestEnv.Recorder()
        val ad = EltetorInterstitialAd("inline", host).apply { setAdListener(recorder) }
        val shown = loadAndShow(host, ad, recorder)
        val activity = shown.get()
        val player = activity.find(PlayerView::class.java)!!.player!!
        val close = activity.find(CloseButtonView::class.java)!!

        // The icon shows from 1 s for 1 s; progress is polled every 200 ms.
        TestEnv.until { activity.find(IconView::class.java) != null }
        assertTrue(player.currentPosition in 1000..1300)
        // An interstitial counts down to 5 s; until then a tap on close does nothing.
        assertEquals("4", close.label.text.toString())
        close.performClick()
        // Leaving the app pauses the ad and coming back resumes it: their trackers, and no other.
        shown.pause().resume()
        TestEnv.until { activity.find(IconView::class.java) == null }
        assertTrue(player.currentPosition in 2000..2300)

        TestEnv.until { activity.find(CompanionAdView::class.java) != null }
        // An image end card fills the portrait screen (Robolectric's 320x470).
        val endCard = activity.find(CompanionAdView::class.java)!!.layoutParams
        assertEquals(320 to 470, endCard.width to endCard.height)
        // The Recorder is also a rewarded listener, so it hears the reward every completion emits.
        assertEquals(listOf("loaded", "opened", "videoStarted", "impression", "videoCompleted", "rewarded"), recorder.events)
        assertTrue(close.closeEnabled)
        close.performClick()
        TestEnv.until { recorder.events.last() == "closed" }
        assertTrue(activity.isFinishing)

        val expected = listOf("impression", "start", "firstQuartile", "pause", "resume", "iconview", "midpoint", "progress2s",
            "thirdQuartile", "complete", "endview", "close").map { "/t/$it" }
        TestEnv.until { TestEnv.tracked().containsAll(expected) }
        // Binding reports the device's volume state (unmute) before the player exists.
        assertEquals(expected.sorted(), TestEnv.tracked().filter { it != "/t/unmute" }.sorted())
        val base = TestEnv.server.baseUrl
        val impression = TestEnv.server.requests.single { it.startsWith("/t/impression") }
        assertTrue(impression, impression.startsWith("/t/impression?asi=serving-1&uai=uai-1&asset=" +
            URLEncoder.encode("$base/video.mp4", "UTF-8") + "&ph=00%3A00%3A00."))
        assertFalse(impression, impression.contains('['))
        assertTrue("/t/start?ph=00%3A00%3A00.000" in TestEnv.server.requests)

        // The shown ad has left the cache: showing it again fails and finishes.
        shown.pause().stop().destroy()
        val again = Robolectric.buildActivity(FullscreenAdActivity::class.java, activity.intent).setup().get()
        TestEnv.until { recorder.events.last().startsWith("showFailed") }
        assertEquals("showFailed Internal error. Couldn't get adData from cache", recorder.events.last())
        assertTrue(again.isFinishing)
    }

    @Test
    fun rewardedShowRewardsAndClickOpensTheClickThrough() {
        val host = start()
        val recorder = TestEnv.Recorder()
        val ad = EltetorRewardedAd("inline", host).apply { setAdListener(recorder) }
        ad.showAd()
        TestEnv.until { recorder.events.isNotEmpty() }
        assertEquals(listOf("showFailed Ad must be loaded first"), recorder.events)
        assertNull(shadowOf(host).nextStartedActivity)
        recorder.events.clear()

        val activity = loadAndShow(host, ad, recorder).get()
        TestEnv.until { "impression" in recorder.events }
        activity.find(MuteButton::class.java)!!.performClick()
        tap(activity.find(PlayerView::class.java)!!, 100f, 200f)
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("${TestEnv.server.baseUrl}/landing", browse.dataString)

        TestEnv.until { "rewarded" in recorder.events }
        activity.find(CloseButtonView::class.java)!!.performClick()
        TestEnv.until { recorder.events.last() == "closed" }
        assertEquals(listOf("loaded", "opened", "videoStarted", "impression", "clicked", "videoCompleted", "rewarded",
            "closed"), recorder.events)
        // Robolectric's screen has density 1, so the click position in dp is the tap's pixels.
        TestEnv.until { TestEnv.server.requests.containsAll(listOf("/t/click?pos=100%2C200", "/t/mute")) }
    }

    @Test
    fun vpaidAdReportsLoadStartQuartilesAndCompleteFromItsScript() {
        val host = start()
        val recorder = TestEnv.Recorder()
        val ad = EltetorInterstitialAd("vpaid", host).apply { setAdListener(recorder) }
        val (web, js, activity) = loadVpaidAndShow(host, ad, recorder)
        assertEquals("vpaidAd.getAdDuration();", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("4")
        js.onAdStarted()
        TestEnv.until { web.lastEvaluatedJavascript == "vpaidAd.getAdRemainingTime();" }
        web.lastEvaluatedJavascriptCallback.onReceiveValue("3")
        js.onAdImpression()
        js.onAdVideoStart()
        js.onAdVideoFirstQuartile()
        js.onAdVideoMidpoint()
        js.onAdVideoThirdQuartile()
        js.onAdVideoComplete()
        TestEnv.until { "rewarded" in recorder.events }
        activity.find(CloseButtonView::class.java)!!.performClick()
        TestEnv.until { recorder.events.last() == "closed" }
        assertEquals(listOf("loaded", "opened", "impression", "videoStarted", "videoCompleted", "rewarded", "closed"),
            recorder.events)
        assertTrue(activity.isFinishing)
        val expected = listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
            .map { "/t/vp-$it" }
        TestEnv.until { TestEnv.tracked().containsAll(expected) }
        assertEquals(expected.sorted(), TestEnv.tracked().sorted())
    }

    @Test
    fun vpaidErrorAfterStartFailsTheShowOnce() {
        val host = start()
        val recorder = TestEnv.Recorder()
        val ad = EltetorInterstitialAd("vpaid", host).apply { setAdListener(recorder) }
        val (_, js) = loadVpaidAndShow(host, ad, recorder)
        js.onAdError("boom")
        TestEnv.until { "closed" in recorder.events }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the 2 s start timeout
        // The failed show closes the ad; the start timeout reports nothing more.
        assertEquals(listOf("loaded", "opened", "showFailed boom", "closed"), recorder.events)
    }

    @Test
    fun adFitsThePortraitScreenAndAnEndCardThatIsNoImageFiresTheErrorTrackers() {
        val host = start()
        val recorder = TestEnv.Recorder()
        val ad = EltetorInterstitialAd("fit", host).apply { setAdListener(recorder) }
        val activity = loadAndShow(host, ad, recorder).get()
        // Of a landscape and a portrait file and end card, the portrait ones fit the screen.
        val cached = VideoCacheManager.getDownloadHelper().downloads.keys.map { it.toString().substringAfterLast('/') }
        assertTrue(cached.toString(), "video.mp4?portrait" in cached && "video.mp4?landscape" !in cached)
        TestEnv.until { activity.find(CompanionAdView::class.java) != null }
        TestEnv.until { "/t/fit-portrait" in TestEnv.tracked() }
        assertFalse("/t/fit-landscape" in TestEnv.tracked())
        // The 320x480 iframe is scaled to fit 320x470, keeping its aspect.
        val endCard = activity.find(CompanionAdView::class.java)!!.layoutParams
        assertEquals(313 to 470, endCard.width to endCard.height)

        ShadowBitmapFactory.setAllowInvalidImageData(false) // decodes as a device does
        val bad = EltetorInterstitialAd("badimage", host).apply { setAdListener(recorder) }
        recorder.events.clear()
        loadAndShow(host, bad, recorder)
        TestEnv.until { "/t/bad-error?code=603" in TestEnv.server.requests }
    }

    /** Loads the VPAID [ad] as its page and script would, then shows it until startAd() is sent. */
    private fun loadVpaidAndShow(host: Activity, ad: EltetorAd, recorder: TestEnv.Recorder):
        Triple<ShadowWebView, VpaidJsInterface, FullscreenAdActivity> {
        ad.loadAd()
        TestEnv.until { AdCache.adsByUnitId["vpaid"]?.firstOrNull()?.adData?.vpaidCreative?.player != null }
        val player = AdCache.adsByUnitId["vpaid"]!!.first().adData.vpaidCreative!!.player!!
        val web = shadowOf(player)
        web.webViewClient.onPageFinished(player, player.baseUrl)
        assertEquals("javascript:loadVpaid(\"${TestEnv.server.baseUrl}/vpaid.js\");", web.lastLoadedUrl)
        val js = web.getJavascriptInterface("VpaidJsInterface") as VpaidJsInterface
        js.onHandshakeVersion("2.0")
        TestEnv.until { web.lastLoadedUrl.startsWith("javascript:initAd(") }
        // The screen's width and height in dp, then the ad parameters as one JavaScript string.
        assertEquals("""javascript:initAd(320, 470, "{\"a\":\"x\\y\",\n\"b\":1}");""", web.lastLoadedUrl)
        assertTrue(recorder.events.isEmpty())
        js.onAdLoaded()
        TestEnv.until { recorder.events.isNotEmpty() }

        ad.showAd()
        val activity = Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        TestEnv.until { web.lastLoadedUrl == "javascript:startAd();" }
        return Triple(web, js, activity)
    }

    private fun start(): Activity {
        // Ads other tests left cached (their owners gone) would be taken instead of a new load.
        synchronized(AdCache.adsByUnitId) { AdCache.adsByUnitId.clear() }
        TestEnv.startServer()
        TestEnv.initialize()
        // At its minimum volume the device counts as muted, and the ad would start muted.
        (TestEnv.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads [ad], shows it and builds the activity showAd started. */
    private fun loadAndShow(host: Activity, ad: EltetorAd, recorder: TestEnv.Recorder):
        ActivityController<FullscreenAdActivity> {
        ad.loadAd()
        TestEnv.until { recorder.events.isNotEmpty() }
        assertEquals(listOf("loaded"), recorder.events)
        ad.showAd()
        return Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun <T : View> Activity.find(type: Class<T>): T? = window.decorView.find(type)

    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }
}
