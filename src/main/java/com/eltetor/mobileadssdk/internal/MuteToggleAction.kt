package com.eltetor.mobileadssdk.internal

/**
 * Action to handle the mute toggle.
 */
internal class MuteToggleAction(val owner: AdViewController) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) {
        // Each view updates only when its state differs, so repeating the same value does nothing.
        owner.videoAdView?.let { view ->
            // View is available
            if (view.adData.muted != muted) {
                // The flag is set before mute or unmute runs, so it already holds the new state
                // during that call.
                view.adData.muted = muted
                if (muted) {
                    view.mute()
                } else {
                    view.unmute()
                }
            }
        }
        owner.vpaidAdView?.let { view ->
            // View is available
            if (view.adData.muted != muted) {
                view.adData.muted = muted
                if (muted) {
                    view.mute()
                } else {
                    view.unmute()
                }
            }
        }
    }

}
