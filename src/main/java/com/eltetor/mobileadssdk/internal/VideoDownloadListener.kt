package com.eltetor.mobileadssdk.internal

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import com.eltetor.mobileadssdk.common.BMALog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
        // Throws if mediaUri is null.
        owner.mediaCache.downloads[videoItem.mediaUri!!]?.let {
            if (it.state == Download.STATE_COMPLETED) {
                // Unregisters itself first, so later state changes cannot complete result again.
                owner.mediaCache.listeners.remove(this)

                CoroutineScope(owner.dispatcher).launch {
                    result.complete(videoItem.mediaUri)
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
            val uri = owner.current?.let { video ->
                resolve(owner, video)
            }

            result.complete(uri)
        }
    }

    companion object {
        /**
         * The URI of [video], the owner's current file, once it is cached: at once when it already
         * is, else after its download; a failed download falls back to the next queued file
         * (onError). Used for the first file by [MediaFileSelector.resolveUri] and for each fallback.
         */
        suspend fun resolve(owner: MediaFileSelector, video: MediaFile): Uri? =
            withContext(owner.dispatcher) {
                val cache = owner.mediaCache.downloads[video.mediaUri!!]

                // An already cached file is returned at once, without a new listener.
                if (cache?.state == Download.STATE_COMPLETED) {
                    video.mediaUri
                } else {
                    val deferred = CompletableDeferred<Uri?>()

                    owner.current?.let { video ->
                        val listener = VideoDownloadListener(owner, video, deferred)
                        owner.mediaCache.listeners.add(listener)

                        val mediaItem = MediaItem.fromUri(video.mediaUri!!)

                        BMALog.d("BMAS", "Downloading video ${video.url}")

                        val download = owner.mediaCache.downloads[mediaItem.localConfiguration?.uri]

                        // Starts a download only when none exists or the earlier one failed.
                        // Otherwise the new listener waits on the existing one.
                        if (download == null || download.state == Download.STATE_FAILED) {
                            val downloadHelper = DownloadHelper.forMediaItem(
                                SdkInitializer.applicationContext,
                                mediaItem,
                                DefaultRenderersFactory(SdkInitializer.applicationContext),
                                owner.mediaCache.dataSourceFactory
                            )

                            owner.mediaCache.helperListeners[downloadHelper] = listener
                            downloadHelper.prepare(owner.mediaCache)
                        }
                    }

                    // Suspends until the listener completes. A failure chains to the next queued
                    // file.
                    deferred.await()
                }
            }
    }
}
