package com.eltetor.mobileadssdk.internal

/**
 * Playback progress callback of a [VideoAdView].
 * Fires the start events once, then each quartile event once when progress passes 25%, 50% and 75% of the duration.
 */
internal class ProgressListener (
    private val tracker: VideoAdView
) : (Number) -> Unit {

    /**
     * One call can fire several callbacks in order if progress jumps past more than one threshold.
     */
    override fun invoke(progress: Number) {
        val progressMs = progress.toInt()

        // ready guards the start callbacks. onStart always runs before impression, and both run
        // once.
        if (!tracker.ready) {
            // The impression's playhead is this first position.
            tracker.position = progressMs
            tracker.ready = true
            tracker.onStart()
            tracker.impression()
        }

        tracker.onPlaybackProgress(progressMs)

        val duration = tracker.duration
        // A duration of -1 means unknown, so no quartiles fire. A duration of 0 gives an infinite
        // ratio, which fires all three quartiles at once.
        if (duration != -1) {
            val progressPercent = progressMs.toFloat() / duration

            // The three ...Sent flags serve as the once-only flags for the three quartiles.
            if (progressPercent >= 0.25f && !tracker.firstQuartileSent) {
                tracker.firstQuartileSent = true
                tracker.onFirstQuartile()
            }

            if (progressPercent >= 0.5f && !tracker.midpointSent) {
                tracker.midpointSent = true
                tracker.onMidpoint()
            }

            if (progressPercent >= 0.75f && !tracker.thirdQuartileSent) {
                tracker.thirdQuartileSent = true
                tracker.onThirdQuartile()
            }
        }
    }
}
