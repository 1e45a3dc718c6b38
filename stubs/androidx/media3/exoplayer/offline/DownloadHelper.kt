// Stand-in for androidx.media3.exoplayer.offline.DownloadHelper (media3 is not served): prepares a
// media item for download and builds its DownloadRequest. As in media3, a progressive item needs no
// loading: prepare() posts onPrepared to the calling thread's looper (else the main one). Adaptive
// media (HLS, DASH, SmoothStreaming), which would need its manifest loaded, is not stood in for: it
// gets onPrepareError.
package androidx.media3.exoplayer.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.RenderersFactory
import java.io.IOException

class DownloadHelper private constructor(private val configuration: MediaItem.LocalConfiguration) {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    fun prepare(callback: Callback) {
        handler.post {
            if (isAdaptive()) callback.onPrepareError(this, IOException("Adaptive media is not supported: ${configuration.uri}"))
            else callback.onPrepared(this)
        }
    }

    /** The request to download the item, id'd by its URI, carrying [data]. */
    fun getDownloadRequest(data: ByteArray?) = DownloadRequest(
        configuration.uri.toString(),
        configuration.uri,
        configuration.mimeType,
        configuration.customCacheKey,
        data
    )

    /** Drops a callback that has not run yet. */
    fun release() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun isAdaptive(): Boolean {
        val path = configuration.uri.path.orEmpty().lowercase()
        return ADAPTIVE_MIME_TYPES.contains(configuration.mimeType) ||
            ADAPTIVE_EXTENSIONS.any { path.endsWith(it) }
    }

    interface Callback {
        fun onPrepared(helper: DownloadHelper)
        fun onPrepareError(helper: DownloadHelper, e: IOException)
    }

    companion object {
        private val ADAPTIVE_MIME_TYPES =
            setOf("application/x-mpegURL", "application/dash+xml", "application/vnd.ms-sstr+xml")
        private val ADAPTIVE_EXTENSIONS = listOf(".m3u8", ".mpd", ".ism", ".isml", ".ism/manifest")

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun forMediaItem(
            context: Context,
            mediaItem: MediaItem,
            renderersFactory: RenderersFactory?,
            dataSourceFactory: DataSource.Factory?
        ) = DownloadHelper(checkNotNull(mediaItem.localConfiguration) { "The media item has no URI" })
    }
}
