package com.eltetor.example

import android.app.Activity
import android.app.Service
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.eltetor.adapter.EltetorMediationAdapter
import com.eltetor.adserver.AdServer
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does what AppLovin MAX does with the Eltetor adapter: initialize it, then load and show an
 * interstitial (the Wrapper ad unit) and a rewarded ad (the InLine ad unit), each played to its end
 * and closed, then load the VPAID ad unit as an interstitial. It prints every callback MAX hears
 * and the tracking URLs the ad server recorded. Run it alone:
 * `mvn -q test -Dtest=MaxMediationExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MaxMediationExample {
    private val app get() = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private var downloadService: Service? = null

    private fun say(line: String) = println("EXAMPLE> $line")

    private fun hear(callback: String) {
        heard += callback
        say("MAX heard $callback")
    }

    /** What MAX would do with each callback; here it prints it. */
    private val max = object : MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        private fun text(e: MaxAdapterError) = "(code ${e.code}: ${e.message})"
        override fun onInterstitialAdLoaded() = hear("onInterstitialAdLoaded")
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = hear("onInterstitialAdLoadFailed ${text(error)}")
        override fun onInterstitialAdDisplayed() = hear("onInterstitialAdDisplayed")
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = hear("onInterstitialAdDisplayFailed ${text(error)}")
        override fun onInterstitialAdClicked() = hear("onInterstitialAdClicked")
        override fun onInterstitialAdHidden() = hear("onInterstitialAdHidden")
        override fun onRewardedAdLoaded() = hear("onRewardedAdLoaded")
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = hear("onRewardedAdLoadFailed ${text(error)}")
        override fun onRewardedAdDisplayed() = hear("onRewardedAdDisplayed")
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = hear("onRewardedAdDisplayFailed ${text(error)}")
        override fun onRewardedAdClicked() = hear("onRewardedAdClicked")
        override fun onRewardedAdHidden() = hear("onRewardedAdHidden")
        override fun onRewardedAdVideoStarted() = hear("onRewardedAdVideoStarted")
        override fun onRewardedAdVideoCompleted() = hear("onRewardedAdVideoCompleted")
        override fun onUserRewarded(reward: MaxReward) = hear("onUserRewarded (amount ${reward.amount}, label \"${reward.label}\")")
    }

    @Test
    fun run() {
        // The ad server stand-in on example/data (Maven runs this with the project folder as the
        // working directory), and the SDK pointed at it.
        val server = AdServer(File("example/data"), mapOf(APP_KEY to CONFIG))
        System.setProperty("eltetor.server", server.start())
        say("ad server at ${server.baseUrl}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = EltetorMediationAdapter(AppLovinSdk())
        say("adapter ${adapter.adapterVersion}, SDK ${adapter.sdkVersion}")

        val serverParameters = Bundle().apply { putString("app_id", APP_KEY) }
        adapter.initialize(MaxAdapterInitializationParameters(serverParameters), activity) { status, message ->
            hear("initialize: $status${message?.let { " ($it)" } ?: ""}")
        }
        until { heard.last().startsWith("initialize: INITIALIZED") }

        val interstitial = MaxAdapterResponseParameters("wrapper")
        adapter.loadInterstitialAd(interstitial, activity, max)
        until { heard.last().startsWith("onInterstitialAdLoad") }
        adapter.showInterstitialAd(interstitial, activity, max)
        playToEndAndClose("onInterstitialAdHidden")
        printTracked(server)

        val rewarded = MaxAdapterResponseParameters("inline")
        adapter.loadRewardedAd(rewarded, activity, max)
        until { heard.last().startsWith("onRewardedAdLoad") }
        adapter.showRewardedAd(rewarded, activity, max)
        playToEndAndClose("onRewardedAdHidden")
        printTracked(server)

        // The VPAID ad unit loads in a WebView whose JavaScript Robolectric does not run, so its
        // ad never reports itself loaded: MAX hears the load timeout.
        adapter.loadInterstitialAd(MaxAdapterResponseParameters("vpaid"), activity, max)
        until(30_000) { heard.last().startsWith("onInterstitialAdLoad") }
        printTracked(server)

        adapter.onDestroy()
        server.stop()
    }

    /**
     * Builds the ad activity that show asked for, lets the video play to its end and taps the close
     * button once it shows, until MAX hears [hidden].
     */
    private fun playToEndAndClose(hidden: String) {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val adActivity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val found = ArrayList<View>()
        until {
            adActivity.get().window.decorView.findViewsWithText(found, "Close button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.firstOrNull { it.visibility == View.VISIBLE }?.let { (it.parent as View).performClick() }
            found.clear()
            heard.last() == hidden
        }
        adActivity.pause().stop().destroy()
    }

    private var trackedSoFar = 0

    private fun printTracked(server: AdServer) {
        // Trackers are sent in the background: give the last ones a moment to arrive.
        Thread.sleep(300)
        val requests = server.requests
        requests.drop(trackedSoFar).forEach { say("tracked ${server.baseUrl}$it") }
        trackedSoFar = requests.size
    }

    /**
     * Runs the main looper, and its clock, in 20 ms steps until [condition] holds; under Robolectric
     * a started service is not created by itself, so each one the SDK starts (the video download
     * service) is handed to one EltetorDownloadService here.
     */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val service = downloadService
                    ?: Robolectric.buildService(EltetorDownloadService::class.java, intent).create().get()
                        .also { downloadService = it }
                service.onStartCommand(intent, 0, 1)
            }
            Thread.sleep(5)
        }
    }

    companion object {
        const val APP_KEY = "example-app-key"

        /** The ad server's answer to initialization for this app key. */
        const val CONFIG = """{"can_continue":true,"datadog":0,"omsdk":false,"timeouts":{"load":5000,"read":5000,"max":5000}}"""
    }
}
