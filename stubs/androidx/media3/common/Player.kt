// Stand-in for androidx.media3.common.Player (media3 is not served): the player's states, reads and
// controls, and its listener. ExoPlayer.Builder makes the one implementation.
package androidx.media3.common

interface Player {
    val playbackState: Int
    /** Playback position in ms. */
    val currentPosition: Long
    /** Media duration in ms; unknown (Long.MIN_VALUE + 1, media3's C.TIME_UNSET) until the player is ready. */
    val duration: Long
    val currentMediaItemIndex: Int
    /** 0 (silent) to 1 (full). */
    var volume: Float

    fun addListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
