// Stand-in for androidx.media3.exoplayer.source.MediaSource (media3 is not served): the media of one
// item, opened for reading from its start.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import java.io.IOException
import java.io.InputStream

interface MediaSource {
    @Throws(IOException::class)
    fun open(): InputStream

    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}
