package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

internal class VpaidAdView(adView: AdStateListener, ctx: Context) : VideoAdPresenter(adView, ctx) {
    // The creative's events reach this presenter through VpaidBridge: AdVideoComplete completes
    // the ad, AdStopped and AdSkipped close it.
    private val vpaidEventListener = VpaidBridge(this)

    private var vpaidAd: VpaidPlayer? = null

    /**
     * Set while a pause or resume asked of the creative waits for its AdPaused or AdPlaying.
     */
    internal var pauseRequested = false
    internal var resumeRequested = false

    override fun bindAdData(adData: VastAd) {
        super.bindAdData(adData)
        // Without a VPAID player, the ad fails at once with VPAID_IS_NULL.
        vpaidPlayer?.apply {
            timeListener = { currentTime ->
                position = currentTime
                onProgress(currentTime)
                if (this@VpaidAdView.adData.adFormat == Ad.AdFormat.INTERSTITIAL) {
                    // As with native video, interstitials allow skipping from 5000 ms, and the
                    // listener is called again on each later update.
                    if (currentTime >= 5000) {
                        rewardListener?.onReward()
                    }
                }
                progressListener?.onProgress(currentTime)
            }
            setVpaidEventListener(this@VpaidAdView.vpaidEventListener)
            setVpaidFailListener(object : VpaidPlayer.VpaidFailListener {
                // A start error fails the ad, while a load error dispatches AD_LOAD_FAILED; both
                // send the error trackers with VPAID_ERROR at the last position.
                override fun onStartedError(message: String?) {
                    onAdFailed(message)
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = adData.errorTrackers,
                        adData = adData,
                        playhead = position,
                        error = ErrorCode.VPAID_ERROR
                    )
                }

                override fun onLoadError(message: String?) {
                    EventBus.emit(adId, EventBus.Event.EventType.AD_LOAD_FAILED, message, Log.ERROR)
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = adData.errorTrackers,
                        adData = adData,
                        playhead = position,
                        error = ErrorCode.VPAID_ERROR
                    )
                }
            })
            requestDuration { duration = it }
            // vpaidAd is set only after all listeners are registered; until then mute, skip and
            // stop leave the creative untouched.
            vpaidAd = this
        } ?: onAdFailed(ErrorMessage.VPAID_IS_NULL.message)
    }

    // Starts the loaded creative: its startAd() is sent and AdStarted is awaited.
    override fun startPlayback() {
        vpaidAd?.transition(3)
    }

    override fun close() {
        vpaidAd?.finish()
        super.close()
    }

    override fun mute() {
        super.mute()
        vpaidAd?.setAdVolume(0)
    }

    override fun skip() {
        super.skip()
        // The creative decides: if it is skippable it skips itself; otherwise it is finished and
        // the end card is shown, or media stops if there is none.
        vpaidAd?.requestCanSkip { isSkippable ->
            if (isSkippable) {
                vpaidAd?.skip()
            } else {
                vpaidAd?.finish()
                val card = vastCreative
                if (card != null) {
                    Handler(Looper.getMainLooper()).post {
                        adView.showEndCard()
                    }
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = card.creativeViewTrackers,
                        adData = card.parentAdData
                    )
                } else {
                    close()
                }
            }
        }
    }

    override fun unmute() {
        super.unmute()
        vpaidAd?.setAdVolume(1)
    }

    override fun pause() {
        // Unlike VideoAdView, pause and resume always reach super and set the flag, whatever the
        // playback state.
        // Only a started creative is asked to pause or resume.
        super.pause()
        paused = true
        if (started) {
            pauseRequested = true
            vpaidAd?.pause()
        }
    }

    override fun resume() {
        super.resume()
        paused = false
        if (started) {
            resumeRequested = true
            vpaidAd?.resume()
        }
    }

    /**
     * A pause or resume the creative made itself is tracked as the presenter's own.
     */
    fun onAdPaused() = super.pause()

    fun onAdResumed() = super.resume()
}
