/*
 * Forwards ExoPlayer events to VideoPlayer's callbacks. READY reports the duration as Int
 * milliseconds, ENDED calls onEnded and other states are ignored; errors stop progress polling
 * before onError runs.
 */
package com.eltetor.mobileadssdk.internal

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListener(
    private val videoPlayer: VideoPlayer,
    private val player: ExoPlayer
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        @Suppress("WhenWithOnlyElse")
        when (playbackState) {
            Player.STATE_READY -> {
                // READY can recur after buffering, so onReady may fire more than once.
                videoPlayer.onReady(player.duration.toInt())
            }
            else -> {
                if (playbackState == Player.STATE_ENDED) {
                    videoPlayer.onEnded()
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        videoPlayer.apply {
            // Removed first, so no progress callbacks follow the error report.
            handler.removeCallbacks(progressRunnable)
            onError(error)
        }
    }
}
