package com.eltetor.mobileadssdk.internal

import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import com.eltetor.mobileadssdk.common.BMALog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Waits for one media file's download and completes result with its URI. On error it falls back to
 * the next queued file.
 */
internal class VideoDownloadListener(
    private val owner: MediaFileSelector,
    private val videoItem: MediaFile,
    private val result: CompletableDeferred<Uri?>
) : DownloadTracker.DownloadStateListener {

    override fun onChanged() {
        // Throws if uri is null.
        owner.mediaCache.downloads[videoItem.uri!!]?.let {
            if (it.state == Download.STATE_COMPLETED) {
                // Unregisters itself first, so later state changes cannot complete result again.
                owner.mediaCache.listeners.remove(this)

                CoroutineScope(owner.dispatcher).launch {
                    result.complete(videoItem.uri)
                }
            } else if (it.state == Download.STATE_FAILED) {
                onError(IOException("Download failed: ${videoItem.url}"))
            }
        }
    }

    override fun onError(e: Exception) {
        BMALog.w("BMAS", ErrorMessage.COULD_NOT_DOWNLOAD_VIDEO.format(videoItem.url), e)

        owner.mediaCache.listeners.remove(this)

        // The fallback is taken from the end of the queue. An empty queue leaves current null and
        // result completes with null.
        owner.current = owner.queue.removeLastOrNull()

        CoroutineScope(owner.dispatcher).launch {
            result.complete(owner.resolveUri())
        }
    }
}
