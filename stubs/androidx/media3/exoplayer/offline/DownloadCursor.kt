// Stand-in for androidx.media3.exoplayer.offline.DownloadCursor (media3 is not served): walks the
// downloads the index returned; close it when done.
package androidx.media3.exoplayer.offline

import java.io.Closeable

interface DownloadCursor : Closeable {
    fun moveToNext(): Boolean

    /** The download at the cursor's position. */
    val download: Download
}
