/*
 * Pairs a tracking entry with a playback fraction from 0 to 1 so that trackers can be sorted by
 * progress. The companion holds helpers that parse percentage strings and fire a sorted batch of
 * progress trackers. fireProgressEvents logs a name taken from the first tracker only. It then
 * passes the whole list, together with ad, playhead and screen data, to
 * Tracker.sendTrackingEvents.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog

/**
 * Tracker for ad progress.
 */
internal class ProgressTracker : Tracker, Comparable<ProgressTracker> {
    val fraction: Float

    /**
     * Builds a tracker with empty content that carries only the fraction.
     */
    constructor(fraction: Float) : super("") {
        this.fraction = fraction
    }

    constructor(content: String, fraction: Float) : this(content, fraction, false)
    constructor(content: String, fraction: Float, repeatable: Boolean) : super(content, null, repeatable) {
        this.fraction = fraction
    }

    /**
     * Orders by fraction, so sorting puts 0.25 before 0.5; trackers with equal fractions compare
     * as 0.
     */
    override fun compareTo(other: ProgressTracker): Int = fraction.compareTo(other.fraction)
    override fun toString(): String = "${fraction * 100}%: $content"

    /**
     * Utils for progress tracking events.
     */
    companion object ProgressEventUtils {
        /**
         * Fire progress events and send tracking requests.
         */
        fun fireProgressEvents(sortedProgressTrackers: List<ProgressTracker>, vastAdData: VastAd, playhead: Int?) {
            // The name is logged only when some tracker is still unsent, but the send call below
            // runs either way.
            if (sortedProgressTrackers.isNotEmpty() && sortedProgressTrackers.any { !it.sent }) {
                if (sortedProgressTrackers[0].fraction == 0.25f) {
                    BMALog.d("BMAS:VAST_EVENTS", "firstQuartile")
                } else if (sortedProgressTrackers[0].fraction == 0.5f) {
                    BMALog.d("BMAS:VAST_EVENTS", "midpoint")
                } else if (sortedProgressTrackers[0].fraction == 0.75f) {
                    BMALog.d("BMAS:VAST_EVENTS", "thirdQuartile")
                } else {
                    // For example, a first tracker at 0.1 logs "progress: 10.0%".
                    BMALog.d("BMAS:VAST_EVENTS", "progress: ${sortedProgressTrackers[0].fraction * 100}%")
                }
            }
            Tracker.sendTrackingEvents(
                sortedProgressTrackers,
                vastAdData.creativeId,
                vastAdData.adId,
                playhead,
                vastAdData.mediaFileUrl,
                vastAdData.adFormat == Ad.AdFormat.INTERSTITIAL,
                vastAdData.adFormat == Ad.AdFormat.INTERSTITIAL || vastAdData.adFormat == Ad.AdFormat.REWARDED,
                vastAdData.muted,
                ScreenSize.currentHeight,
                ScreenSize.currentWidth,
                0
            )
        }

        /**
         * Parse string with a percentage to a float number in range 0-1.
         */
        fun parsePercentage(progressValue: String): Float {
            // For example, "25%" becomes 25 / 100 = 0.25; a string with no number, such as "abc",
            // makes toFloat throw NumberFormatException.
            return progressValue
                    .replace("%", "") // Remove the '%' sign
                    .toFloat() / 100f // Convert to float
        }

        /**
         * Check if a string is a progress percentage in `0%..100%` format.
         */
        fun isPercentage(progressValue: String): Boolean = Regex("((\\d{1,2})|(100))%").matches(input = progressValue)
    }
}
