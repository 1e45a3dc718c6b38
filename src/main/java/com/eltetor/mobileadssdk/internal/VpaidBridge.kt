/*
 * Receives VPAID creative events through VpaidJsInterface and applies them to a VpaidAdView. It
 * updates duration, mute and pause state, forwards start, quartile and impression events, closes
 * the view on stop or skip, and handles only the first click-through. Flags on the view
 * (completed, clicked, pauseRequested, resumeRequested) keep repeated or self-caused events from
 * being counted twice.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.VpaidJsInterface

internal class VpaidBridge(val adPlayer: VpaidAdView) : VpaidJsInterface.VpaidEventListener() {

    override fun durationChanged(seconds: Int) {
        adPlayer.duration = seconds
    }

    override fun volumeChanged(percentage: Int) {
        // Only a volume of exactly 0 counts as muted; for example, going from 0 to 40 calls unmute
        // once, while going from 40 to 70 changes nothing.
        val isMuted = percentage == 0
        with(adPlayer) {
            if (adData.muted != isMuted) {
                adData.muted = isMuted
                if (isMuted) {
                    mute()
                } else {
                    unmute()
                }
            }
        }
    }

    // The AdPaused or AdPlaying that answers the presenter's own request only clears the request;
    // one the creative starts itself is tracked as a pause or resume.
    override fun adPaused() {
        with(adPlayer) {
            if (pauseRequested) {
                pauseRequested = false
            } else {
                paused = true
                onAdPaused()
            }
        }
    }

    override fun adPlaying() {
        with(adPlayer) {
            if (resumeRequested) {
                resumeRequested = false
            } else {
                paused = false
                onAdResumed()
            }
        }
    }

    override fun adStopped() {
        adPlayer.close()
    }

    override fun adSkipped() {
        adPlayer.close()
    }

    override fun adVideoComplete() {
        // Completion is handled once, even if the creative reports it again.
        with(adPlayer) {
            if (this.completed.not()) {
                this.completed = true
                onComplete()
            }
        }
    }

    override fun adVideoFirstQuartile() {
        adPlayer.onFirstQuartile()
    }

    override fun adVideoMidpoint() {
        adPlayer.onMidpoint()
    }

    override fun adVideoStart() {
        adPlayer.onStart()
    }

    override fun adVideoThirdQuartile() {
        adPlayer.onThirdQuartile()
    }

    override fun adImpression() {
        adPlayer.impression()
    }

    override fun clickThrough(
        url: String?,
        label: String?,
        usedDefaultClick: Boolean,
    ) {
        with(adPlayer) {
            if (!clicked) {
                clicked = true
                // A null url falls back to the ad's click-through URL; click trackers are sent
                // with the current position as playhead before the click event is emitted and the
                // URL is opened.
                val urlString = url ?: adData.clickThroughUrl

                Tracker.sendVastEvents(
                    trackingEvents = adData.clickTrackers,
                    adData = adData,
                    playhead = position
                )

                EventBus.emit(
                    adId,
                    EventBus.Event.EventType.AD_CLICKED
                )

                adPlayer.openClickUrl(urlString)
            }
        }
    }

}
