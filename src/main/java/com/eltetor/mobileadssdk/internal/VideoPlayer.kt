/*
 * Wraps an ExoPlayer bound to a PlayerView for one video URL, reading through the shared video
 * cache. The player is built and prepared in init, and VideoPlayerListener forwards its events to
 * replaceable callbacks. A main-thread runnable polls the playback position every 200 ms.
 */
package com.eltetor.mobileadssdk.internal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

internal class VideoPlayer(internal val playerView: PlayerView, private val videoUrl: String) {
    internal var playerInstance: ExoPlayer? = null
    internal var currentWindow: Int = 0
    internal var playbackPosition: Long = 0

    private val dataSourceFactory: DataSource.Factory = VideoCacheManager.getCacheDataSourceFactory()
    private val downloadManager = VideoCacheManager.getDownloadHelper()

    val handler = Handler(Looper.getMainLooper())
    val progressRunnable = object : Runnable {
        override fun run() {
            playerInstance?.let {
                // Position is reported only while the player is ready. The runnable reposts itself
                // as long as a player exists, and stops once playerInstance is null or the error
                // handler removes it.
                if (it.playbackState == Player.STATE_READY) {
                    val position = it.currentPosition.toInt()
                    onProgress(position)
                }
                handler.postDelayed(this, 200L)
            }
        }
    }

    /**
     * Callbacks are looked up each time an event fires, so later assignments take effect; until
     * then, events do nothing.
     */
    var onReady: (duration: Int) -> Unit = {}
    var onProgress: (position: Int) -> Unit = {}
    var onEnded: () -> Unit = {}
    var onError: (e: Exception) -> Unit = {}

    /**
     * Copied into the player once, in init; later assignments are not pushed to the player by this
     * class.
     */
    var volume: Float = 1.0f

    init {
        // A downloaded file is played from its request, so the item carries the download's cache key.
        val mediaItem = downloadManager.downloads[Uri.parse(videoUrl)]?.request?.toMediaItem()
            ?: MediaItem.fromUri(videoUrl)
        val exoPlayer = ExoPlayer.Builder(playerView.context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        // Attached before setMediaItem and prepare, so the first READY transition already reaches
        // onReady.
        exoPlayer.addListener(VideoPlayerListener(this, exoPlayer))
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.volume = volume
        exoPlayer.prepare()
        playerView.player = exoPlayer
        playerInstance = exoPlayer
        // Playback itself starts when the presenter calls play().
        handler.post(progressRunnable)
    }

    companion object {
        /**
         * Carries over the download's id, URI, custom cache key, MIME type and stream keys, so the
         * player looks up the same cached data.
         */
        fun DownloadRequest.toMediaItem(): MediaItem {
            return MediaItem.Builder()
                .setMediaId(id)
                .setUri(uri)
                .setCustomCacheKey(customCacheKey)
                .setMimeType(mimeType)
                .setStreamKeys(streamKeys)
                .build()
        }
    }
}
