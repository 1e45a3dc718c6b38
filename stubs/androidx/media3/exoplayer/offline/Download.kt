// Stand-in for androidx.media3.exoplayer.offline.Download (media3 is not served): a download request
// and its state, as the download index keeps them.
package androidx.media3.exoplayer.offline

class Download(val request: DownloadRequest, val state: Int) {
    companion object {
        const val STATE_QUEUED = 0
        const val STATE_DOWNLOADING = 2
        const val STATE_COMPLETED = 3
        const val STATE_FAILED = 4
    }
}
