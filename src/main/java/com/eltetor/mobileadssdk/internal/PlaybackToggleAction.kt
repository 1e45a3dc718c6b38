package com.eltetor.mobileadssdk.internal

/**
 * Action to handle playback toggle.
 */
internal class PlaybackToggleAction(val owner: AdViewController) : (Boolean) -> Unit {
    override fun invoke(isPlaying: Boolean) {
        // Each view updates only when its state differs, so repeating the same value does nothing.
        owner.adView1?.let { view ->
            // View is available
            if (view.adDataModel.isPlaying != isPlaying) {
                // The flag is set before playAd or pauseAd runs, so it already holds the new state
                // during that call.
                view.adDataModel.isPlaying = isPlaying
                if (isPlaying) {
                    view.playAd()
                } else {
                    view.pauseAd()
                }
            }
        }
        owner.adView2?.let { view ->
            // View is available
            if (view.adDataModel.isPlaying != isPlaying) {
                view.adDataModel.isPlaying = isPlaying
                if (isPlaying) {
                    view.playAd()
                } else {
                    view.pauseAd()
                }
            }
        }
    }

}
