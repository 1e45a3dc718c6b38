/*
 * Runs one fullscreen interstitial or rewarded ad for a single ad unit as a state machine, driven
 * by the public `loadAd`/`showAd` calls and by `EventBus` events sent under this controller's
 * identifier. A load sets `LOADING_AD` and arms a timeout on the main looper. An IO coroutine then
 * asks the ad server for a VAST URL, takes a cached or freshly parsed ad, and either emits
 * `AD_LOADED` or builds a `VpaidPlayer` on the main thread. Load and show outcomes come back as
 * events, which `onEvent` handles on the main dispatcher: it calls `transitionTo` first and then
 * the listener. A show starts `FullscreenAdActivity`, and any return to `INITIALIZED` drops the
 * current ad and detaches its player view.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.eltetor.mobileadssdk.EltetorAd
import com.eltetor.mobileadssdk.EltetorRewardedAd
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.Ad.AdFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection

/**
 * Any format other than `REWARDED` is labelled "Interstitial" in `description`, which prefixes log
 * lines such as "(UnitID: abc) Rewarded ad loading".
 */
internal class EltetorAdController(val adUnitId: String, internal val context: Context, internal val adType: AdFormat) : EventBus.Listener, EltetorAd {
    /**
     * Every callback is skipped while this is null; callbacks are invoked from `onEvent` on the
     * main dispatcher.
     */
    var listener: EltetorAd.BaseAdListener? = null

    /**
     * Written by the IO coroutine in `startVastRequest` and cleared by `transitionTo` whenever the
     * state ends at `INITIALIZED`.
     */
    var adInstance: VastAd? = null

    /**
     * Captured once at construction; if the SDK initializes later, `loadAd` and `showAd` promote
     * `UNINITIALIZED` to `INITIALIZED` before acting.
     */
    private var state: AdState = if (SdkInitializer.initialized) AdState.INITIALIZED else AdState.UNINITIALIZED
    private val description = "(UnitID: $adUnitId) ${if (adType == AdFormat.REWARDED) "Rewarded" else "Interstitial"}"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by `startVastRequest` and removed on `AD_LOADED` or by any `notifyLoadFailed`; if it
     * fires, it reports an INFO-level load failure, which `onEvent` turns back into `INITIALIZED`.
     */
    private val timeoutTask = Runnable { notifyLoadFailed(ErrorMessage.LOADING_TIMED_OUT.format(LoadTimeouts.loadTimeoutMs), Log.INFO) }

    /**
     * The object's hash code, computed once, so the `EventBus` key, the intent extra and the ad's
     * `adIdentifier` all carry the same value.
     */
    private val adIdentifierLazy = lazy {
        hashCode()
    }

    init {
        // Registering in `init` means events sent under this identifier reach `onEvent` from
        // construction onward.
        EventBus.addListener(this, getAdIdentifier())
    }

    /**
     * Called before `state` is assigned, so the text reads old state -> requested state, and the
     * log level follows the result.
     */
    private fun logStateChange(to: AdState, result: TransitionResult) {
        BMALog.log(StateLogTags.toLogLevel(result), "BMAS:AD_STATE", "${StateLogTags.toText(result)} ${AdStateNames.toText(state)} -> ${AdStateNames.toText(to)}")
    }

    /**
     * Accepted transitions assign `state` and may start work; rejected ones report a failure
     * through `EventBus` or a log; ignored ones only log. Example: in `AD_LOADED`, a `LOADING_AD`
     * request does not reload but re-emits `AD_LOADED`, so the listener hears `onAdLoaded` again.
     */
    internal fun transitionTo(state: AdState) {
        when (this.state) {
            AdState.UNINITIALIZED -> when (state) {
                AdState.UNINITIALIZED -> logStateChange(state, TransitionResult.ACCEPTED)
                // Promotion needs the SDK to be initialized at the moment of the call; otherwise
                // the state stays `UNINITIALIZED`.
                AdState.INITIALIZED -> if (!SdkInitializer.initialized) logStateChange(state, TransitionResult.IGNORED) else {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.INITIALIZED
                }
                // The resulting `AD_LOAD_FAILED` makes `onEvent` request `INITIALIZED`, which the
                // branch above ignores while the SDK is still uninitialized, so the state stays
                // `UNINITIALIZED`.
                AdState.LOADING_AD -> {
                    logStateChange(state, TransitionResult.REJECTED)
                    notifyLoadFailed("Example SDK is not initialized. Call EltetorMobileAds.initialize()", Log.WARN)
                }
                AdState.AD_SHOWING -> {
                    logStateChange(state, TransitionResult.REJECTED)
                    EventBus.emit(
                        getAdIdentifier(),
                        EventBus.Event.EventType.AD_SHOW_FAILED,
                        "Example SDK is not initialized. Call EltetorMobileAds.initialize()"
                    )
                }
                else -> logStateChange(state, TransitionResult.IGNORED)
            }
            AdState.INITIALIZED -> when (state) {
                AdState.INITIALIZED -> logStateChange(state, TransitionResult.ACCEPTED)
                // The state is set before the request starts, so a second `loadAd` during the
                // request lands in the "already loading" branch.
                AdState.LOADING_AD -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.LOADING_AD
                    startVastRequest()
                }
                AdState.AD_SHOWING -> {
                    logStateChange(state, TransitionResult.REJECTED)
                    EventBus.emit(getAdIdentifier(), EventBus.Event.EventType.AD_SHOW_FAILED, ErrorMessage.AD_MUST_BE_LOADED_FIRST.message)
                }
                else -> logStateChange(state, TransitionResult.IGNORED)
            }
            AdState.LOADING_AD -> when (state) {
                // This is the path taken by load failures and the timeout via `onEvent`; it also
                // triggers the ad cleanup after the `when`.
                AdState.INITIALIZED -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.INITIALIZED
                }
                AdState.LOADING_AD -> {
                    logStateChange(state, TransitionResult.REJECTED)
                    BMALog.i("BMAS", "$description ad is already loading")
                }
                AdState.AD_LOADED -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.AD_LOADED
                    // The loaded trackers are sent once, at the moment the ad becomes loaded, and
                    // only if an ad instance exists.
                    adInstance?.let { VastTrackingEvent.Sender.sendVastEvents(it.loadedTrackers, it) }
                    // Cancelling here keeps a pending timeout from reporting a failure after a
                    // successful load.
                    mainHandler.removeCallbacks(timeoutTask)
                }
                AdState.AD_SHOWING -> {
                    logStateChange(state, TransitionResult.REJECTED)
                    EventBus.emit(getAdIdentifier(), EventBus.Event.EventType.AD_SHOW_FAILED, ErrorMessage.AD_MUST_BE_LOADED_FIRST.message)
                }
                else -> logStateChange(state, TransitionResult.IGNORED)
            }
            AdState.AD_LOADED -> when (state) {
                AdState.INITIALIZED -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.INITIALIZED
                }
                AdState.LOADING_AD -> {
                    logStateChange(state, TransitionResult.IGNORED)
                    // Re-emitted `AD_LOADED` reaches `onEvent`, whose `transitionTo(AD_LOADED)`
                    // from `AD_LOADED` falls to `else` and is ignored, but the listener is still
                    // called.
                    BMALog.i("BMAS", "$description ad was loaded from previous call")
                    EventBus.emit(getAdIdentifier(), EventBus.Event.EventType.AD_LOADED)
                }
                AdState.AD_SHOWING -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    // `state` becomes `AD_SHOWING` before the activity starts; an `AD_CLOSED` or
                    // `AD_SHOW_FAILED` event under this identifier later returns it to
                    // `INITIALIZED`.
                    this.state = AdState.AD_SHOWING
                    context.startActivity(
                            Intent(context, FullscreenAdActivity::class.java).apply {
                                putExtra("AD_IDENTIFIER", getAdIdentifier())
                                putExtra("UNIT_ID", adUnitId)
                            }
                    )
                }
                else -> logStateChange(state, TransitionResult.IGNORED)
            }
            AdState.AD_SHOWING -> when (state) {
                AdState.INITIALIZED -> {
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.INITIALIZED
                }
                AdState.LOADING_AD -> {
                    // A new load may start straight from `AD_SHOWING`, without waiting for the
                    // close.
                    logStateChange(state, TransitionResult.ACCEPTED)
                    this.state = AdState.LOADING_AD
                    startVastRequest()
                }
                AdState.AD_SHOWING -> {
                    logStateChange(state, TransitionResult.IGNORED)
                    BMALog.i("BMAS", "$description ad is already showing")
                }
                else -> logStateChange(state, TransitionResult.IGNORED)
            }
        }

        // Back in the initialized state the previous ad is dropped and its player view detached
        if (this.state == AdState.INITIALIZED) {
            // This runs after every call that leaves `state` at `INITIALIZED`, including rejected
            // show attempts made from `INITIALIZED`, so any attached VPAID player view is removed
            // from its parent before the ad is dropped.
            val player = adInstance?.vpaidCreative?.player
            if (player != null) {
                (player.parent as ViewGroup?)?.removeView(player)
            }

            adInstance = null
        }
    }

    /**
     * The message is chosen in this order: the explicit message, then "canonicalName: message" of
     * the throwable (e.g. "java.io.IOException: reset"), then an empty string. The level defaults
     * to ERROR.
     */
    internal fun notifyLoadFailed(
        message: String? = null,
        logLevel: Int = Log.ERROR,
        throwable: Exception? = null
    ) {
        // The timeout is cancelled first so that one load can report at most this failure, not a
        // later timeout as well.
        mainHandler.removeCallbacks(timeoutTask)

        EventBus.emit(
            getAdIdentifier(),
            EventBus.Event.EventType.AD_LOAD_FAILED,
            message ?: throwable?.let { "${it::class.java.canonicalName}: ${throwable.message}" }.orEmpty(),
            logLevel
        )
    }

    internal fun startVastRequest() {
        // Removing before posting re-arms a single timer, so repeated loads do not stack timeouts.
        mainHandler.removeCallbacks(timeoutTask)
        mainHandler.postDelayed(timeoutTask, LoadTimeouts.loadTimeoutMs.toLong())

        val adapterVersion = SdkInitializer.adapterVersion
        val adapter = SdkInitializer.adapterName
        val bmVersion = SdkInitializer.getAppVersionName(context)
        val appBundle = SdkInitializer.appBundle
        val deviceInfo = SdkInitializer.device

        val data = AdRequestData(adUnitId, adapterVersion, adapter, bmVersion, appBundle, deviceInfo)

        // The network and parsing run on the IO dispatcher; results reach the state machine only
        // through `EventBus` events, and `onEvent` handles those on the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = HttpClient.requestMapped(
                    HttpClient.serverUrl("https://adserver.example/vast/ad"),
                    data,
                    AdResponseMapper)
                // 204 means no ad (INFO); 200 goes on to the VAST URL; every other code becomes
                // `BAD_RESPONSE`.
                when (result.code) {
                    HttpURLConnection.HTTP_NO_CONTENT -> {
                        notifyLoadFailed(ErrorMessage.NO_ADS_AVAILABLE.format(result.code, result.message), Log.INFO)
                    }
                    HttpURLConnection.HTTP_OK -> {
                        val vastUrl = result.data?.vastUrl
                        if (vastUrl == null) {
                            notifyLoadFailed(ErrorMessage.VAST_URL_NULL.message)
                        } else {
                            BMALog.i(
                                "BMAS",
                                "$description ad VAST URL request succeed, VAST URL: $vastUrl"
                            )
                            // An unused cached ad for this unit is preferred over a new parse;
                            // parser errors are reported as load failures through the callback. If
                            // both give null, the block below is skipped and nothing more is
                            // emitted here.
                            adInstance = AdCache.popUnusedAd(adUnitId) ?: VastParser.getInstance().requestAd(vastUrl) {
                                notifyLoadFailed(it)
                            }
                            adInstance?.let { adInstance ->
                                adInstance.apply {
                                    // Stamping this controller's identifier on the ad lets
                                    // `AD_LOADED`, emitted below with `adInstance.adIdentifier`,
                                    // reach this controller's `onEvent`.
                                    this.adIdentifier = getAdIdentifier()
                                    this.adFormat = this@EltetorAdController.adType
                                }

                                // An ad with a media file but no VPAID creative counts as loaded at
                                // once. An ad with neither is a parse failure. An ad with a VPAID
                                // creative gets a VpaidPlayer, and AD_LOADED is not emitted here
                                // in that case.
                                if (adInstance.vpaidCreative == null && adInstance.mediaFileUrl != null) {
                                    EventBus.emit(adInstance.adIdentifier, EventBus.Event.EventType.AD_LOADED)
                                } else if (adInstance.vpaidCreative == null) {
                                    notifyLoadFailed(ErrorMessage.AD_PARSE_ERROR.message)
                                    return@launch
                                } else {
                                    // The player is built on the main thread, and its fail
                                    // listener maps VPAID load errors to `AD_LOAD_FAILED` and
                                    // start errors to `AD_SHOW_FAILED`.
                                    withContext(Dispatchers.Main) {
                                        adInstance.vpaidCreative?.player = VpaidPlayer(
                                            context,
                                            adInstance.vpaidCreative!!,
                                            adInstance.adIdentifier
                                        ).apply {
                                            setVpaidFailListener(object : VpaidPlayer.VpaidFailListener {
                                                override fun onLoadError(message: String?) = notifyLoadFailed(message)

                                                override fun onStartedError(message: String?) = EventBus.emit(getAdIdentifier(), EventBus.Event.EventType.AD_SHOW_FAILED, message)
                                            })
                                        }
                                    }
                                }

                                // This line is reached for media-file and VPAID ads only, since
                                // the parse-error branch returns from the coroutine first.
                                AdCache.putAd(adUnitId, adInstance, this@EltetorAdController)
                            }
                        }
                    }
                    else -> {
                        val errorMsg = ErrorMessage.BAD_RESPONSE.format(result.code, result.message)
                        // The integer division picks the log level: 302/100 = 3 gives INFO, while
                        // 404/100 = 4 and 500/100 = 5 give WARN.
                        if (result.code / 100 in 1..3) {
                            notifyLoadFailed(errorMsg, Log.INFO)
                        } else {
                            notifyLoadFailed(errorMsg, Log.WARN)
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any exception that escapes the steps above is reported at ERROR
                // with its class name.
                notifyLoadFailed(throwable = exception)
            }
        }
    }

    /**
     * True only in `AD_LOADED`; while showing, loading or uninitialized it is false.
     */
    override fun isAvailable(): Boolean = state == AdState.AD_LOADED

    override fun loadAd() {
        BMALog.i("BMAS", "$description ad loading")

        // Below Lollipop the load fails at INFO without touching the state or starting a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifyLoadFailed(ErrorMessage.API_NOT_SUPPORTED.message, Log.INFO)
            return
        }

        // Covers an SDK initialized after this controller was built; `transitionTo` then starts
        // the load, or rejects it if the SDK is still uninitialized.
        if (state == AdState.UNINITIALIZED && SdkInitializer.initialized) {
            transitionTo(AdState.INITIALIZED)
        }
        transitionTo(AdState.LOADING_AD)
    }

    override fun showAd() {
        BMALog.i("BMAS", "$description ad showing")

        // Same late-initialization promotion as in `loadAd`, so `AD_SHOWING` is judged from
        // `INITIALIZED` rather than rejected as uninitialized.
        if (state == AdState.UNINITIALIZED && SdkInitializer.initialized) {
            transitionTo(AdState.INITIALIZED)
        }
        transitionTo(AdState.AD_SHOWING)
    }

    fun getAdIdentifier(): Int = adIdentifierLazy.value

    /**
     * Each event gets its own main-dispatcher coroutine, so transitions and listener callbacks run
     * on the main thread whatever thread emitted the event. The state changes before the listener
     * is called, so `isAvailable()` is already true inside `onAdLoaded`.
     */
    override fun onEvent(event: EventBus.Event) {
        CoroutineScope(Dispatchers.Main).launch {
            when (event.type) {
                EventBus.Event.EventType.AD_LOADED -> {
                    BMALog.i("BMAS", "$description ad loaded")
                    transitionTo(AdState.AD_LOADED)
                    listener?.onAdLoaded(adUnitId)
                }
                EventBus.Event.EventType.AD_SHOW_FAILED -> {
                    BMALog.e("BMAS", "$description ad show failed. ${event.message}")
                    transitionTo(AdState.INITIALIZED)
                    listener?.onAdShowFailed(adUnitId, event.message)
                }
                EventBus.Event.EventType.AD_LOAD_FAILED -> {
                    BMALog.log(event.flags, "BMAS", "$description ad load failed. ${event.message}")
                    // Back in `INITIALIZED`, the failed ad is dropped before the listener hears of
                    // the failure.
                    transitionTo(AdState.INITIALIZED)

                    listener?.onAdLoadFailed(adUnitId, event.message)
                }
                EventBus.Event.EventType.AD_OPENED -> {
                    BMALog.i("BMAS", "$description ad opened")
                    listener?.onAdOpened(adUnitId)
                }
                EventBus.Event.EventType.AD_CLOSED -> {
                    BMALog.i("BMAS", "$description ad closed")
                    // Closing drops the shown ad, so another `loadAd` is needed before the next
                    // `showAd`.
                    transitionTo(AdState.INITIALIZED)
                    listener?.onAdClosed(adUnitId)
                }
                EventBus.Event.EventType.AD_VIDEO_STARTED -> {
                    BMALog.i("BMAS", "$description ad video started")
                    listener?.onAdVideoStarted(adUnitId)
                }
                EventBus.Event.EventType.AD_VIDEO_COMPLETED -> {
                    BMALog.i("BMAS", "$description ad video completed")
                    listener?.onAdVideoCompleted(adUnitId)
                }
                EventBus.Event.EventType.AD_CLICKED -> {
                    BMALog.i("BMAS", "$description ad clicked")
                    listener?.onAdClicked(adUnitId)
                }
                EventBus.Event.EventType.AD_IMPRESSION -> {
                    BMALog.i("BMAS", "$description ad impression")
                    listener?.onAdImpression(adUnitId)
                }
                EventBus.Event.EventType.AD_USER_REWARDED -> {
                    // The reward is delivered only to a listener implementing the rewarded
                    // listener; otherwise it is dropped without a log line.
                    if (listener is EltetorRewardedAd.AdListener) {
                        BMALog.i("BMAS", "$description ad user rewarded")
                        (listener as EltetorRewardedAd.AdListener).onUserRewarded(adUnitId)
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }
}
