package com.eltetor.mobileadssdk.internal

/**
 * Playback progress callback of a [VideoAdView].
 * Fires the start events once, then each quartile event once when progress passes 25%, 50% and 75% of the duration.
 */
class ProgressListener (
    private val tracker: VideoAdView
) : (Number) -> Unit {

    /**
     * One call can fire several callbacks in order if progress jumps past more than one threshold.
     */
    override fun invoke(progress: Number) {
        val progressMs = progress.toInt()

        // isLoaded guards the start callbacks. onStart always runs before onLoaded, and both run
        // once.
        if (!tracker.isLoaded) {
            tracker.isLoaded = true
            tracker.onStart()
            tracker.onLoaded()
        }

        tracker.onPlaybackProgress(progressMs)

        val duration = tracker.duration
        // A duration of -1 means unknown, so no quartiles fire. A duration of 0 gives an infinite
        // ratio, which fires all three quartiles at once.
        if (duration != -1) {
            val progressPercent = progressMs.toFloat() / duration

            // isVisible, isMuted and isEnded serve as the once-only flags for the three quartiles.
            if (progressPercent >= 0.25f && !tracker.isVisible) {
                tracker.isVisible = true
                tracker.onFirstQuartile()
            }

            if (progressPercent >= 0.5f && !tracker.isMuted) {
                tracker.isMuted = true
                tracker.onMidpoint()
            }

            if (progressPercent >= 0.75f && !tracker.isEnded) {
                tracker.isEnded = true
                tracker.onThirdQuartile()
            }
        }
    }
}
