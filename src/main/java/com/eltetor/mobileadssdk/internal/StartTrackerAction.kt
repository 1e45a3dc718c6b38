package com.eltetor.mobileadssdk.internal

/** Starts playback of the [VideoAdView] on the first invocation only. */
class StartTrackerAction (
    private val owner: VideoAdView
) : Function0<Unit> {
    override fun invoke() {
        // The flag is set before startPlayback, so a re-entrant call cannot start playback twice.
        if (!owner.started) {
            owner.started = true
            owner.startPlayback()
        }
    }
}
