package com.eltetor.mobileadssdk.common

import android.webkit.JavascriptInterface

/**
 * Bridge for VPAID JavaScript calls. Each method logs the event and forwards it to eventListener.
 * Any Exception from the listener is caught and logged as a warning, so it never leaves the bridge
 * method. Errors that are not Exceptions are not caught.
 */
class VpaidJsInterface (private val eventListener: VpaidEventListener) {

    /**
     * url and id may arrive as null from JavaScript.
     */
    @JavascriptInterface
    fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdClickThru")
            eventListener.clickThrough(url, id, playerHandles)
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdClickThru", e)
        }
    }

    @JavascriptInterface
    fun onAdDurationChange(duration: Int) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdDurationChange")
            eventListener.durationChanged(duration)
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdDurationChange", e)
        }
    }

    @JavascriptInterface
    fun onAdError(message: String?) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdError")
            eventListener.adError(message)
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdError", e)
        }
    }

    @JavascriptInterface
    fun onAdImpression() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdImpression")
            eventListener.adImpression()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdImpression", e)
        }
    }

    @JavascriptInterface
    fun onAdLoaded() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdLoaded")
            eventListener.adLoaded()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdLoaded", e)
        }
    }

    @JavascriptInterface
    fun onAdPaused() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdPaused")
            eventListener.adPaused()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdPaused", e)
        }
    }

    @JavascriptInterface
    fun onAdPlaying() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdPlaying")
            eventListener.adPlaying()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdPlaying", e)
        }
    }

    @JavascriptInterface
    fun onAdSkipped() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdSkipped")
            eventListener.adSkipped()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdSkipped", e)
        }
    }

    @JavascriptInterface
    fun onAdStarted() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdStarted")
            eventListener.adStarted()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdStarted", e)
        }
    }

    @JavascriptInterface
    fun onAdStopped() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdStopped")
            eventListener.adStopped()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdStopped", e)
        }
    }

    @JavascriptInterface
    fun onAdVideoComplete() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoComplete")
            eventListener.adVideoComplete()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoComplete", e)
        }
    }

    @JavascriptInterface
    fun onAdVideoFirstQuartile() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoQuartile")
            eventListener.adVideoFirstQuartile()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoFirstQuartile", e)
        }
    }

    @JavascriptInterface
    fun onAdVideoMidpoint() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoMidpoint")
            eventListener.adVideoMidpoint()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoMidpoint", e)
        }
    }

    @JavascriptInterface
    fun onAdVideoStart() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoStart")
            eventListener.adVideoStart()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoStart", e)
        }
    }

    @JavascriptInterface
    fun onAdVideoThirdQuartile() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoThirdQuartile")
            eventListener.adVideoThirdQuartile()
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVideoThirdQuartile", e)
        }
    }

    @JavascriptInterface
    fun onAdVolumeChange(volume: Int) {
        try {
            // This is the only event whose debug message includes its argument.
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVolumeChange $volume")
            eventListener.volumeChanged(volume)
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onAdVolumeChange", e)
        }
    }

    @JavascriptInterface
    fun onHandshakeVersion(version: String?) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onHandshakeVersion")
            eventListener.handshakeVersion(version)
        } catch (e: Exception) {
            BMALog.w(LOG_TAG, "onHandshakeVersion", e)
        }
    }

    /**
     * Receives the VPAID events forwarded from the JavaScript bridge
     */
    open class VpaidEventListener {
        /**
         * Fired when the user has interacted with the ad and is about to be taken to a 3rd party site or app
         * @param url Click through URL
         * @param id Optional Id
         * @param playerWillHandle true if player will handle this event
         */
        open fun clickThrough(url: String?, id: String?, playerWillHandle: Boolean) {
            // The default throws, so the bridge logs an unoverridden clickThrough as a warning
            // with a stack trace. adPaused, adPlaying, adImpression, volumeChanged,
            // durationChanged and the video progress callbacks behave the same way. adLoaded,
            // adStarted, adStopped, adSkipped, adError and handshakeVersion do nothing by default.
            throw NullPointerException()
        }

        /**
         * This event is fired once the creative has loaded and is ready to
         * start showing the creative to the user.
         */
        open fun adLoaded() {}

        /**
         * Fired when ad has begun playing
         */
        open fun adStarted() {}

        /**
         * Fired when the ad has finished and control needs to be returned to the publisher
         */
        open fun adStopped() {}

        /**
         * Fired when the ad has been skipped, usually by the user
         */
        open fun adSkipped() {}

        /**
         * Fired when the ad is paused, probably by the user
         */
        open fun adPaused() {
            // Throws by default; override it to handle pause events without a warning.
            throw NullPointerException()
        }

        /**
         * Fired when the ad is resumed from a paused state
         */
        open fun adPlaying() {
            throw NullPointerException()
        }

        /**
         * Fired whenever an ad encounters an error
         * @param message Error message
         */
        open fun adError(message: String?) {}

        /**
         * Fired when the ad is actually shown to the user
         */
        open fun adImpression() {
            // Throws by default; an impression reaches the console only as the bridge's warning
            // unless overridden.
            throw NullPointerException()
        }

        /**
         * Fired when the ad's volume changes
         */
        open fun volumeChanged(volumeLevel: Int) {
            // Throws by default. The bridge's debug line still records the volume before the
            // throw.
            throw NullPointerException()
        }

        /**
         * Fired on load to check the version of the VPAID specification contract
         */
        open fun handshakeVersion(version: String?) {}

        /**
         * Fired when the ad's duration changes
         */
        open fun durationChanged(duration: Int) {
            // Throws by default; duration changes are otherwise only logged.
            throw NullPointerException()
        }

        /**
         * Fired when the ad's video reaches the start
         */
        open fun adVideoStart() {
            // The video progress callbacks from here to adVideoComplete all throw by default. Each
            // one unoverridden adds a warning per event.
            throw NullPointerException()
        }

        /**
         * Fired when the ad's video reaches the first quartile
         */
        open fun adVideoFirstQuartile() {
            throw NullPointerException()
        }

        /**
         * Fired when the ad's video reaches mid point
         */
        open fun adVideoMidpoint() {
            throw NullPointerException()
        }

        /**
         * Fired when the ad's video reaches the third quartile
         */
        open fun adVideoThirdQuartile() {
            throw NullPointerException()
        }

        /**
         * Fired when the ad's video reaches the end
         */
        open fun adVideoComplete() {
            throw NullPointerException()
        }
    }
}
