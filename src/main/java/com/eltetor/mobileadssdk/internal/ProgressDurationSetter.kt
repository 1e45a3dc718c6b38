package com.eltetor.mobileadssdk.internal

/**
 * Stores the reported video duration on the [VideoAdView].
 */
internal class ProgressDurationSetter (
    private val owner: VideoAdView
) : (Number) -> Unit {
    override fun invoke(p: Number) {
        // toInt truncates a fractional value, so 15000.9 becomes 15000.
        val duration = p.toInt()
        owner.duration = duration
    }
}
