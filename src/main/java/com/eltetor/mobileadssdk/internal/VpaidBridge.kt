package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.VpaidJsInterface

class VpaidBridge(val adPlayer: VpaidAdView) : VpaidJsInterface.VpaidEventListener() {

    override fun durationChanged(seconds: Int) {
        adPlayer.duration = seconds
    }

    override fun volumeChanged(percentage: Int) {
        // Only a volume of exactly 0 counts as muted. Any value above 0 unmutes.
        val isMuted = percentage == 0
        with(adPlayer) {
            // Acts only on a real change, so repeated volume events don't call mute or unmute
            // again.
            if (ad.muted != isMuted) {
                ad.muted = isMuted
                if (isMuted) {
                    mute()
                } else {
                    unmute()
                }
            }
        }
    }

    override fun adPaused() {
        with(adPlayer) {
            if (isVisible) {
                isVisible = false
            } else {
                isLoaded = true
            }
            onAdPaused()
        }
    }

    override fun adPlaying() {
        with(adPlayer) {
            if (isMuted) {
                isMuted = false
            } else {
                isLoaded = false
            }
            onAdResumed()
        }
    }

    override fun adVideoComplete() {
        with(adPlayer) {
            // The completed flag makes onComplete fire once, however many times the creative
            // reports completion.
            if (this.completed.not()) {
                this.completed = true
                onComplete()
            }
        }
    }

    override fun adVideoFirstQuartile() {
        adPlayer.onAdFirstQuartile()
    }

    override fun adVideoMidpoint() {
        adPlayer.onAdMidpoint()
    }

    override fun adVideoStart() {
        adPlayer.onAdStart()
    }

    override fun adVideoThirdQuartile() {
        adPlayer.onAdThirdQuartile()
    }

    override fun adImpression() {
        adPlayer.onAdImpression()
    }

    override fun clickThrough(
        url: String?,
        label: String?,
        usedDefaultClick: Boolean,
    ) {
        with(adPlayer) {
            // Only the first click-through is handled. Later ones are ignored.
            if (!clickHandled) {
                clickHandled = true
                // If the creative gives no URL, the ad's landing URL is used.
                val urlString = url ?: ad.landingUrl

                // Tracking is sent and AD_CLICKED is emitted before the URL is opened.
                Tracker.AdReporter.sendVastEvents(
                    trackingEvents = ad.trackingUrls,
                    vastAdData = ad,
                    adSequence = adSequence
                )

                AdEventRegistry.emit(
                    eventId,
                    AdEventRegistry.AdEvent.AdEventType.AD_CLICKED
                )

                adPlayer.openUrl(urlString)
            }
        }
    }

}
