package com.eltetor.mobileadssdk.internal

/** Starts playback of the [VideoAdPresenter] on the first invocation only. */
internal class StartTrackerAction (
    private val owner: VideoAdPresenter
) : Function0<Unit> {
    override fun invoke() {
        // The flag is set before startPlayback, so a re-entrant call cannot start playback twice.
        if (!owner.started) {
            owner.started = true
            owner.startPlayback()
        }
    }
}
