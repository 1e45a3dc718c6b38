// Stand-in for androidx.media3.ui.PlayerView (media3 is not served): the view a player is shown in.
// The stand-in player draws no frames, so the view is an empty frame and has no control bar.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    /** Whether media3 would show its playback controls; the stand-in has none to show. */
    var useController = true

    /** The player shown in this view. */
    var player: Player? = null

    /** media3 pauses a GLSurfaceView here; the default surface, the stand-in's, needs nothing. */
    fun onPause() {}
}
