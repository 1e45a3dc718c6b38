package com.eltetor.mobileadssdk.internal

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

internal class MediaFileSelector(mediaFiles: List<MediaFile>) {
    val mediaCache = VideoCacheManager.getDownloadHelper()

    /**
     * Only entries whose MIME type starts with "video" are kept, ordered by ascending score.
     */
    val queue = ArrayDeque(mediaFiles).filterAndSortVideos()
    /**
     * The best-scoring file sits at the tail, so it is taken first; null when no video entry
     * passed the filter.
     */
    var current: MediaFile? = queue.removeLastOrNull()
    val dispatcher: HandlerDispatcher

    init {
        // All selectors share one thread, started by the first, and the dispatcher below runs work
        // on it.
        synchronized(thread) {
            if (!thread.isAlive) {
                thread.start()
            }
        }
        // getLooper() waits until the started thread has prepared its looper.
        val looper: Looper = thread.looper
        dispatcher = Handler(looper).asCoroutineDispatcher()
    }

    /**
     * The URI of current once it is cached: at once when it already is, else after its download;
     * a failed download falls back to the next queued file (VideoDownloadListener.onError). Null
     * when no file is left.
     */
    suspend fun resolveUri(): Uri? = current?.let { VideoDownloadListener.resolve(this, it) }

    companion object {
        val thread = HandlerThread("VideoPreloadingThread")

        private fun ArrayDeque<MediaFile>.filterAndSortVideos(): ArrayDeque<MediaFile> {
            val screenWidth = ScreenSize.currentWidth
            val screenHeight = ScreenSize.currentHeight
            val filteredVideos = this
                .filter { it.mimeType?.startsWith("video") == true }
                .sortedWith { v1, v2 ->
                    if (compareMedia(screenHeight, screenWidth, v1, v2) <= 0.0) -1 else 1
                }
            return ArrayDeque(filteredVideos)
        }

        private fun compareMedia(
            screenHeight: Int,
            screenWidth: Int,
            v1: MediaFile,
            v2: MediaFile
        ): Int {
            val score1 = SizeMatcher.scoreCandidate(
                v1.width,
                v1.height,
                screenHeight,
                screenWidth,
                v1.mimeType,
                v1.bitrate
            )
            val score2 = SizeMatcher.scoreCandidate(
                v2.width,
                v2.height,
                screenHeight,
                screenWidth,
                v2.mimeType,
                v2.bitrate
            )

            // Equal scores give -1, so this never returns 0.
            return if (score1 - score2 <= 0.0) -1 else 1
        }
    }
}
