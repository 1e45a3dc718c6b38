package com.eltetor.mobileadssdk.internal

/**
 * Action to handle playback toggle.
 */
internal class PlaybackToggleAction(val owner: AdViewController) : (Boolean) -> Unit {
    override fun invoke(isPlaying: Boolean) {
        // Each view updates only when its state differs, so repeating the same value does nothing.
        owner.videoAdView?.let { view ->
            // View is available
            if (view.adData.muted != isPlaying) {
                // The flag is set before mute or unmute runs, so it already holds the new state
                // during that call.
                view.adData.muted = isPlaying
                if (isPlaying) {
                    view.mute()
                } else {
                    view.unmute()
                }
            }
        }
        owner.vpaidAdView?.let { view ->
            // View is available
            if (view.adData.muted != isPlaying) {
                view.adData.muted = isPlaying
                if (isPlaying) {
                    view.mute()
                } else {
                    view.unmute()
                }
            }
        }
    }

}
