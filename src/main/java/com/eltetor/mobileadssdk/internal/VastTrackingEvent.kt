/*
 * Models a tracking URL template and sends it as a fire-and-forget GET, at most once unless it is
 * marked repeatable. Both senders walk the list and mark each eligible tracker sent on the calling
 * thread. Each then launches one IO coroutine per tracker that builds an AdRequestBuilder,
 * URL-encodes its parameter values, substitutes them into bracketed placeholders in content and
 * requests the result, ignoring the response. sendVastEvents takes ad values from a VastAd and
 * logs the batch; sendTrackingEvents takes them as separate arguments, and fire and fireAll reach
 * it with only ids and an error code.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.Point
import com.eltetor.mobileadssdk.common.BMALog
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tracker is only a shorter name for the same class, used throughout the senders.
 */
internal typealias Tracker = VastTrackingEvent

/**
 * content holds the URL template with placeholders; trackingLabel is used here only for logging;
 * repeatable lets a tracker be sent again after sent is set.
 */
internal open class VastTrackingEvent(val content: String, val trackingLabel: String? = null, val repeatable: Boolean = false) {

    /**
     * Set before the request is launched rather than after it succeeds, so a failed request is not
     * retried, and a second call made before the coroutine runs does not send twice.
     */
    var sent = false

    /** Sends this one tracker, as the error trackers are sent. */
    fun fire(errorCode: ErrorCode? = null) = fireAll(listOf(this), errorCode = errorCode)

    companion object Sender {

        /** Sends [trackers] with the ad's ids as the only ad values. */
        fun fireAll(trackers: List<Tracker>, creativeId: String? = null, adId: String? = null, errorCode: ErrorCode? = null) =
            sendTrackingEvents(trackers, universalAdId = creativeId, adServingId = adId, error = errorCode)

        fun sendVastEvents(
            trackingEvents: List<Tracker>,
            adData: VastAd,
            playhead: Int? = null,
            reason: Int = 0,
            error: ErrorCode? = null,
            mousePosition: Point? = null,
        ) {
            with(trackingEvents) {
                // any returns false on an empty list, so get(0) is reached only when there is at
                // least one element; the log names only the first tracker, with the error code
                // appended when one is given.
                if (any { it.sent.not() }) {
                    get(0).let { event ->
                        BMALog.d("BMAS:VAST_EVENTS", when (event) {
                            is TrackingEvent -> "progress: ${(event.trackingLabel ?: "") + (error?.let { " " + it.code } ?: "")}"
                            else -> (event.trackingLabel ?: "") + (error?.let { " " + it.code } ?: "")
                        })
                    }
                }
            }

            val creativeId = adData.creativeId
            val adId = adData.adId
            val mediaFileUrl = adData.mediaFileUrl
            // Ad values and screen size are read once on the calling thread, so every coroutine
            // launched below captures the same snapshot.
            val isInterstitial = adData.adFormat == Ad.AdFormat.INTERSTITIAL
            val isInterstitialOrRewarded =
                adData.adFormat == Ad.AdFormat.INTERSTITIAL || adData.adFormat == Ad.AdFormat.REWARDED
            val isMuted = adData.muted
            val screenHeight = ScreenSize.currentHeight
            val screenWidth = ScreenSize.currentWidth

            trackingEvents.forEach { event ->
                with(event) {
                    if (sent.not() || repeatable) {
                        sent = true

                        // Each send gets its own new scope, so nothing here waits for it or
                        // cancels it.
                        CoroutineScope(Dispatchers.IO).launch {
                            val vastTrackerUrlRequestBuilder = AdRequestBuilder(
                                content,
                                creativeId,
                                adId,
                                playhead,
                                mediaFileUrl,
                                isInterstitial,
                                isInterstitialOrRewarded,
                                isMuted,
                                screenWidth,
                                screenHeight,
                                reason,
                                error,
                                mousePosition,
                            )

                            val urlString = vastTrackerUrlRequestBuilder.run {
                                var template = url
                                // Values are encoded first with URLEncoder form encoding, in which
                                // a space becomes +. Then each [NAME] placeholder, where NAME is
                                // the key's name, is replaced case-sensitively; placeholders with
                                // no matching key stay in the URL unchanged.
                                params.forEach { (key, value) ->
                                    params[key] = URLEncoder.encode(value, "UTF-8")
                                }
                                params.forEach { (paramType, paramValue) ->
                                    template = template.replace("[${paramType.name}]", paramValue, ignoreCase = false)
                                }
                                template
                            }
                            HttpClient.requestAsText(urlString, HttpRequestMethod.GET)
                        }
                    }
                }
            }
        }

        fun sendTrackingEvents(
            trackingEvents: List<Tracker>,
            universalAdId: String? = null,
            adServingId: String? = null,
            playhead: Int? = null,
            assetUri: String? = null,
            isInterstitial: Boolean? = null,
            isInterstitialOrRewarded: Boolean? = null,
            isMuted: Boolean? = null,
            screenHeight: Int? = null,
            screenWidth: Int? = null,
            reason: Int = 0,
            error: ErrorCode? = null,
        ) {
            // Same per-tracker sending as sendVastEvents but without logging; arguments left null
            // are passed on as null, and the mouse position is always null.
            trackingEvents.forEach { event ->
                with(event) {
                    if (sent.not() || repeatable) {
                        sent = true

                        CoroutineScope(Dispatchers.IO).launch {
                            val vastTrackerUrlRequestBuilder = AdRequestBuilder(
                                content,
                                universalAdId,
                                adServingId,
                                playhead,
                                assetUri,
                                isInterstitial,
                                isInterstitialOrRewarded,
                                isMuted,
                                screenWidth,
                                screenHeight,
                                reason,
                                error,
                                null,
                            )

                            val urlString = vastTrackerUrlRequestBuilder.run {
                                var template = url
                                params.forEach { (key, value) ->
                                    params[key] = URLEncoder.encode(value, "UTF-8")
                                }
                                params.forEach { (paramType, paramValue) ->
                                    template = template.replace("[${paramType.name}]", paramValue, ignoreCase = false)
                                }
                                template
                            }
                            HttpClient.requestAsText(urlString, HttpRequestMethod.GET)
                        }
                    }
                }
            }
        }

    }
}
