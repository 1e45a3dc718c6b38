package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

internal class VpaidAdView(adView: AdStateListener, ctx: Context) : VideoAdPresenter(adView, ctx) {
    private val vpaidEventListener = VpaidPlayer.VpaidEventListener { eventType ->
        when (eventType) {
            // Completion finishes the creative and then stops media; close, remove and stopped
            // requests only stop media, and all other events are ignored.
            VpaidPlayer.VpaidEventType.COMPLETED -> {
                vpaidAd?.finish()
                stopMedia()
            }

            VpaidPlayer.VpaidEventType.CLOSE,
            VpaidPlayer.VpaidEventType.REQUEST_REMOVE_AD,
            VpaidPlayer.VpaidEventType.STOPPED -> {
                stopMedia()
            }

            else -> {
                // do nothing
            }
        }
    }

    private var vpaidAd: VpaidPlayer? = null

    override fun bindAdData(adData: VastAd) {
        super.bindAdData(adData)
        // Without a VPAID player, the ad fails at once with VPAID_IS_NULL.
        gaAdVideoPlayer?.apply {
            setOnTimeUpdateListener { currentTime ->
                lastPosition = currentTime
                onProgress(currentTime)
                if (this@VpaidAdView.adData.format == Ad.AdFormat.INTERSTITIAL) {
                    // As with native video, interstitials allow skipping from 5000 ms, and the
                    // listener is called again on each later update.
                    if (currentTime >= 5000) {
                        skipListener?.onSkipAvailable()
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
                        parentAdData = adData,
                        offset = lastPosition,
                        errorCode = ErrorInfo.VPAID_ERROR
                    )
                }

                override fun onLoadError(message: String?) {
                    EventBus.dispatchErrorEvent(adId, EventBus.Event.EventType.AD_LOAD_FAILED, message)
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = adData.errorTrackers,
                        parentAdData = adData,
                        offset = lastPosition,
                        errorCode = ErrorInfo.VPAID_ERROR
                    )
                }
            })
            requestDuration { videoDurationInMillis = it }
            // vpaidAd is set only after all listeners are registered; until then mute, skip and
            // stop leave the creative untouched.
            vpaidAd = this
        } ?: onAdFailed(ErrorMessage.VPAID_IS_NULL.message)
    }

    override fun stopMedia() {
        vpaidAd?.finish()
        super.stopMedia()
    }

    override fun muteMedia() {
        super.muteMedia()
        vpaidAd?.setAdVolume(0)
    }

    override fun skip() {
        super.skip()
        // The creative decides: if it is skippable it skips itself; otherwise it is finished and
        // the end card is shown, or media stops if there is none.
        vpaidAd?.requestSkippableState { isSkippable ->
            if (isSkippable) {
                vpaidAd?.skipAd()
            } else {
                vpaidAd?.finish()
                val card = endCard
                if (card != null) {
                    Handler(Looper.getMainLooper()).post {
                        adView.showEndCard()
                    }
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = card.creativeViewTrackers,
                        parentAdData = card.parentAdData
                    )
                } else {
                    stopMedia()
                }
            }
        }
    }

    override fun unmuteMedia() {
        super.unmuteMedia()
        vpaidAd?.setAdVolume(1)
    }

    override fun pause() {
        // Unlike VideoAdView, pause and resume always reach super and set the flag, whatever the
        // playback state.
        super.pause()
        isPaused = true
    }

    override fun resume() {
        super.resume()
        isPaused = false
    }
}
