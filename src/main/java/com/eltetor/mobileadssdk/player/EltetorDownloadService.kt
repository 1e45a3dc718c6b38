/*
 * Caches ad videos through a Media3 download service whose manager comes from VideoCacheManager;
 * the 0 passed to DownloadService means no foreground notification ID, so it runs without
 * foreground notifications.
 */
package com.eltetor.mobileadssdk.player

import android.app.Notification

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

import com.eltetor.mobileadssdk.internal.VideoCacheManager

/**
 * Download Service used by the SDK to cache videos.
 *
 */
internal class EltetorDownloadService : DownloadService(0) {
    /**
     * Locks on VideoCacheManager so the manager is set up and read as one step; the !! throws if
     * it is still null.
     */
    override fun getDownloadManager(): DownloadManager = synchronized(VideoCacheManager) {
        VideoCacheManager.initDownloadManager()
        VideoCacheManager.downloadManager!!
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification = throw UnsupportedOperationException()

    /**
     * With no scheduler, Media3 cannot restart downloads while this service is not running.
     */
    override fun getScheduler(): Scheduler? = null
}
