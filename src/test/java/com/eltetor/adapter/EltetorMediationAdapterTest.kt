/*
 * Drives EltetorMediationAdapter through initialization, interstitial and rewarded load and show,
 * and the failure paths, under Robolectric against the server TestEnv starts before each test.
 * Every listener callback is appended to heard as a short string, so each test asserts the exact
 * order in which MAX heard events. Waiting is done with TestEnv.until rather than sleeps. A show
 * call starts an ad activity, which runAd rebuilds from the last started intent and runs until the
 * expected final callback arrives.
 */
package com.eltetor.adapter

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.eltetor.mobileadssdk.TestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The adapter as MAX drives it, against listeners of the MAX stand-in's interfaces. */
@RunWith(RobolectricTestRunner::class)
class EltetorMediationAdapterTest {
    /**
     * JUnit creates a fresh test instance for each test, so the adapter and heard start new every
     * time.
     */
    private val adapter = EltetorMediationAdapter(AppLovinSdk())
    private lateinit var host: Activity
    private val heard = mutableListOf<String>()

    /** Records what MAX hears, errors as "name code message". */
    private val max = object : MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        // For example, a failed interstitial load is recorded as "loadFailed 2 No ads available.
        // Response code: 204; Message: No Content".
        private fun error(name: String, e: MaxAdapterError) { heard += "$name ${e.code} ${e.message}" }
        override fun onInterstitialAdLoaded() { heard += "loaded" }
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = error("loadFailed", error)
        override fun onInterstitialAdDisplayed() { heard += "displayed" }
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = error("displayFailed", error)
        override fun onInterstitialAdClicked() { heard += "clicked" }
        override fun onInterstitialAdHidden() { heard += "hidden" }
        // Rewarded callbacks record the same words as interstitial ones, so both ad types share
        // one expected vocabulary.
        override fun onRewardedAdLoaded() { heard += "loaded" }
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = error("loadFailed", error)
        override fun onRewardedAdDisplayed() { heard += "displayed" }
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = error("displayFailed", error)
        override fun onRewardedAdClicked() { heard += "clicked" }
        override fun onRewardedAdHidden() { heard += "hidden" }
        override fun onRewardedAdVideoStarted() { heard += "videoStarted" }
        override fun onRewardedAdVideoCompleted() { heard += "videoCompleted" }
        override fun onUserRewarded(reward: MaxReward) { heard += "rewarded" }
    }

    @Before
    fun setUp() {
        TestEnv.startServer()
        // setup() takes the host activity to resumed; it is the activity passed to initialize,
        // load and show.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() = TestEnv.server.stop()

    private fun initialize(key: String): List<String> {
        val statuses = mutableListOf<String>()
        val parameters = MaxAdapterInitializationParameters(Bundle().apply { putString("app_id", key) })
        // Each status becomes its name, followed by the message when one is given, e.g.
        // "INITIALIZED_FAILURE Initialization failed...".
        adapter.initialize(parameters, host) { status, message -> statuses += listOfNotNull(status.name, message).joinToString(" ") }
        // Waits for two entries because INITIALIZING always comes first, ahead of the result.
        TestEnv.until { statuses.size >= 2 }
        return statuses
    }

    private fun unit(id: String) = MaxAdapterResponseParameters(id)

    /** Starts the activity showAd asked for, runs it until MAX hears [last], tapping the player once if [tap]. */
    private fun runAd(last: String, tap: Boolean = false) {
        // Takes the intent the show call started; without one, the !! below throws.
        val intent = shadowOf(TestEnv.app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val ad = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val root = ad.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        if (tap) {
            // Waiting for "displayed" first keeps the tap after the ad is shown, matching the
            // asserted order.
            TestEnv.until { "displayed" in heard }
            val player = (0 until root.childCount).map { root.getChildAt(it) }.first { it is PlayerView }
            val now = SystemClock.uptimeMillis()
            // A down and an up at the same point, 50 ms apart, make one tap on the player.
            player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        TestEnv.until {
            // The close icon shows once the ad has ended; its parent, the close button, takes the tap.
            val close = ArrayList<View>().also { root.findViewsWithText(it, "Close button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            // Clicks on every poll while the icon is visible; the loop ends once [last] has been
            // heard.
            close.firstOrNull()?.takeIf { it.visibility == View.VISIBLE }?.let { (it.parent as View).performClick() }
            last in heard
        }
        ad.pause().stop().destroy()
    }

    @Test
    fun initializeReportsSuccessOrTheFailureMessage() {
        assertEquals(listOf("INITIALIZING", "INITIALIZED_SUCCESS"), initialize(TestEnv.APP_KEY))
        // The second key gets a 200 OK response that still reports failure, so the status carries
        // the full message.
        assertEquals(listOf("INITIALIZING", "INITIALIZED_FAILURE Initialization failed. Response code: 200; Message: OK; CanContinue: false"), initialize("other"))
    }

    @Test
    fun interstitialIsLoadedDisplayedClickedAndHidden() {
        initialize(TestEnv.APP_KEY)
        adapter.loadInterstitialAd(unit("wrapper"), host, max)
        // Show waits for the load result; showing an unloaded ad fails, as the failure test shows.
        TestEnv.until { heard.isNotEmpty() }
        adapter.showInterstitialAd(unit("wrapper"), host, max)
        runAd("hidden", tap = true)
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), heard)
    }

    @Test
    fun rewardedVideoStartsCompletesAndRewards() {
        initialize(TestEnv.APP_KEY)
        adapter.loadRewardedAd(unit("inline"), host, max)
        TestEnv.until { heard.isNotEmpty() }
        adapter.showRewardedAd(unit("inline"), host, max)
        runAd("hidden")
        // In the rewarded flow, videoStarted is heard before displayed.
        assertEquals(listOf("loaded", "videoStarted", "displayed", "videoCompleted", "rewarded", "hidden"), heard)
    }

    @Test
    fun failuresCarryTheCodeOfTheirKindAndPath() {
        initialize(TestEnv.APP_KEY)
        adapter.loadInterstitialAd(unit("missing"), host, max)
        TestEnv.until { heard.size == 1 }
        adapter.showInterstitialAd(unit("missing"), host, max)
        adapter.loadRewardedAd(unit("broken"), host, max)
        TestEnv.until { heard.size == 3 }
        // Each failed show reports "Ad must be loaded first", but interstitials use code 1 and
        // rewarded ads use code 3, while the load failures use 2 and 4.
        adapter.showRewardedAd(unit("broken"), host, max)
        TestEnv.until { heard.size == 4 }
        assertEquals(listOf("loadFailed 2 No ads available. Response code: 204; Message: No Content", "displayFailed 1 Ad must be loaded first"), heard.take(2))
        // Only the prefix is fixed; the full text is passed as the assertion message so a mismatch
        // shows it.
        assertTrue(heard[2], heard[2].startsWith("loadFailed 4 XML parsing error"))
        assertEquals("displayFailed 3 Ad must be loaded first", heard[3])
    }
}
