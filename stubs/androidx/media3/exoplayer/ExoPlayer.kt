// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is not served): a plain player that
// decodes and draws nothing. prepare() reads the MP4 movie header (moov/mvhd) through the media
// source factory on a background thread, then reports STATE_READY with that duration on the
// application looper (the looper of the thread that built the player, else the main one). While it
// plays, the position follows that looper's clock, SystemClock.uptimeMillis (the clock Robolectric's
// main looper advances); at the duration it reports STATE_ENDED. A read error, or media with no
// mvhd, reports onPlayerError and returns to STATE_IDLE.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

interface ExoPlayer : Player {

    class Builder(context: Context) {
        private val context = context.applicationContext
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) =
            apply { this.mediaSourceFactory = mediaSourceFactory }

        fun build(): ExoPlayer = PlainPlayer(
            mediaSourceFactory
                ?: DefaultMediaSourceFactory(DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory()))
        )
    }
}

private class PlainPlayer(private val mediaSourceFactory: MediaSource.Factory) : ExoPlayer {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var playWhenReady = false
    private var released = false

    /** Position reached before the current run, and the uptime the run began at (-1: not running). */
    private var positionBaseMs = 0L
    private var runStartMs = -1L
    private val endTask = Runnable {
        positionBaseMs = duration
        runStartMs = -1L
        changeState(Player.STATE_ENDED)
    }

    override var playbackState = Player.STATE_IDLE
        private set
    override var duration = Long.MIN_VALUE + 1
        private set
    override val currentPosition: Long
        get() = if (runStartMs < 0) positionBaseMs
        else minOf(duration, positionBaseMs + SystemClock.uptimeMillis() - runStartMs)
    override val currentMediaItemIndex = 0
    override var volume = 1f

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    override fun prepare() {
        if (playbackState != Player.STATE_IDLE) return
        val source = mediaSourceFactory.createMediaSource(checkNotNull(mediaItem) { "setMediaItem first" })
        changeState(Player.STATE_BUFFERING)
        thread(name = "PlainPlayer:Loader") {
            val durationMs = try {
                source.open().use { readMp4DurationMs(it) }
            } catch (e: Exception) {
                handler.post { if (!released) fail(e) }
                return@thread
            }
            handler.post {
                if (!released) {
                    duration = durationMs
                    changeState(Player.STATE_READY)
                    startRunIfDue()
                }
            }
        }
    }

    override fun play() {
        playWhenReady = true
        startRunIfDue()
    }

    override fun pause() {
        playWhenReady = false
        stopRun()
    }

    override fun release() {
        stopRun()
        released = true
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        playbackState = Player.STATE_IDLE
    }

    private fun startRunIfDue() {
        if (playWhenReady && playbackState == Player.STATE_READY && runStartMs < 0) {
            runStartMs = SystemClock.uptimeMillis()
            handler.postDelayed(endTask, duration - positionBaseMs)
        }
    }

    private fun stopRun() {
        if (runStartMs >= 0) {
            positionBaseMs = currentPosition
            runStartMs = -1L
            handler.removeCallbacks(endTask)
        }
    }

    private fun fail(cause: Exception) {
        val error = PlaybackException("Source error: ${cause.message}", cause)
        listeners.forEach { it.onPlayerError(error) }
        changeState(Player.STATE_IDLE)
    }

    private fun changeState(state: Int) {
        if (playbackState == state) return
        playbackState = state
        listeners.forEach { it.onPlaybackStateChanged(state) }
    }
}

/**
 * The duration in ms from an MP4 file's movie header: boxes are read in order, moov is entered,
 * every other box skipped, until mvhd (version 0: 32-bit times; version 1: 64-bit).
 */
private fun readMp4DurationMs(stream: InputStream): Long {
    val input = DataInputStream(BufferedInputStream(stream))
    try {
        while (true) {
            var size = input.readInt().toLong() and 0xFFFFFFFFL
            val type = String(ByteArray(4).also { input.readFully(it) }, Charsets.US_ASCII)
            var headerSize = 8L
            if (size == 1L) {
                size = input.readLong()
                headerSize = 16L
            }
            when {
                type == "moov" -> continue
                type == "mvhd" -> {
                    val version = input.readUnsignedByte()
                    input.skipFully(3L + if (version == 1) 16L else 8L)
                    val timescale = input.readInt().toLong() and 0xFFFFFFFFL
                    val units = if (version == 1) input.readLong() else input.readInt().toLong() and 0xFFFFFFFFL
                    if (timescale == 0L) throw IOException("mvhd has no timescale")
                    return units * 1000 / timescale
                }
                size == 0L -> break
                size < headerSize -> throw IOException("Bad MP4 box size $size")
                else -> input.skipFully(size - headerSize)
            }
        }
    } catch (e: EOFException) {
        // Handled below: the media ended before an mvhd box.
    }
    throw IOException("No MP4 movie header (mvhd) in the media")
}

private fun InputStream.skipFully(count: Long) {
    var left = count
    while (left > 0) {
        val skipped = skip(left)
        if (skipped > 0) left -= skipped
        else if (read() < 0) throw EOFException() else left--
    }
}
