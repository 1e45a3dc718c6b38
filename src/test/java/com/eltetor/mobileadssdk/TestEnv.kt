package com.eltetor.mobileadssdk

import android.app.Application
import android.app.Service
import android.os.Looper
import com.eltetor.adserver.AdServer
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared set-up of the tests: the stand-in ad server on src/test/resources/ads, initialization, and
 * a loop that runs the main looper (its clock too) and the download service until a condition holds.
 */
object TestEnv {
    const val APP_KEY = "app-key"
    const val CONFIG = """{"can_continue":true,"datadog":2,"omsdk":true,"timeouts":{"load":15000,"read":15000,"max":15000}}"""

    lateinit var server: AdServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: Service? = null

    fun startServer(configs: Map<String, String> = mapOf(APP_KEY to CONFIG)): AdServer {
        server = AdServer(File(javaClass.getResource("/ads/inline.xml")!!.toURI()).parentFile, configs)
        System.setProperty("eltetor.server", server.start())
        service = null
        return server
    }

    /** Initializes the SDK and gives what the listener heard, as "STATUS" or "STATUS message". */
    fun initialize(key: String = APP_KEY): List<String> {
        val heard = mutableListOf<String>()
        EltetorMobileAds.initialize(app, key, "1.0.0", "AppLovin") { status, message ->
            heard += listOfNotNull(status.name, message).joinToString(" ")
        }
        until { heard.size >= 2 }
        return heard
    }

    /** Tracking requests the server recorded, by path (query left out). */
    fun tracked(): List<String> = server.requests.map { it.substringBefore('?') }

    fun until(timeoutMs: Long = 20000, stepMs: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val running = service ?: Robolectric.buildService(EltetorDownloadService::class.java, intent)
                    .create().get().also { service = it }
                running.onStartCommand(intent, 0, 1)
            }
            Thread.sleep(5)
        }
    }

    /** Records every callback of both ad kinds as "name" or "name message". */
    class Recorder : EltetorInterstitialAd.AdListener, EltetorRewardedAd.AdListener {
        val events = mutableListOf<String>()
        override fun onAdLoaded(adUnitId: String) { events += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) { events += "loadFailed $errorMessage" }
        override fun onAdShowFailed(adUnitId: String, errorMessage: String?) { events += "showFailed $errorMessage" }
        override fun onAdOpened(adUnitId: String) { events += "opened" }
        override fun onAdImpression(adUnitId: String) { events += "impression" }
        override fun onAdVideoStarted(adUnitId: String) { events += "videoStarted" }
        override fun onAdVideoCompleted(adUnitId: String) { events += "videoCompleted" }
        override fun onAdClicked(adUnitId: String) { events += "clicked" }
        override fun onUserRewarded(adUnitId: String) { events += "rewarded" }
        override fun onAdClosed(adUnitId: String) { events += "closed" }
    }
}
