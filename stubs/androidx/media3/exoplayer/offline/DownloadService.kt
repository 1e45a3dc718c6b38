// Stand-in for androidx.media3.exoplayer.offline.DownloadService (media3 is not served): the started
// service that owns a DownloadManager. start() and sendAddDownload() start the service with an
// action (the request travels in the Intent); onStartCommand gets the manager from
// getDownloadManager() and, for ADD_DOWNLOAD, adds the request to it. Any other start (INIT, the
// system's RESTART) only makes the manager, which starts the index's unfinished downloads. The
// stand-in runs in the background only (foreground notification id 0, the SDK's): it shows no
// notification and, as it checks no requirements, needs no scheduler.
package androidx.media3.exoplayer.offline

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.exoplayer.scheduler.Scheduler

abstract class DownloadService(foregroundNotificationId: Int) : Service() {

    init {
        require(foregroundNotificationId == 0) { "The stand-in runs downloads in the background only" }
    }

    protected abstract fun getDownloadManager(): DownloadManager

    protected abstract fun getScheduler(): Scheduler?

    protected abstract fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadManager = getDownloadManager()
        if (intent?.action == ACTION_ADD_DOWNLOAD) {
            @Suppress("DEPRECATION")
            downloadManager.addDownload(checkNotNull(intent.getParcelableExtra<DownloadRequest>(KEY_DOWNLOAD_REQUEST)))
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = throw UnsupportedOperationException()

    companion object {
        const val ACTION_INIT = "androidx.media3.exoplayer.downloadService.action.INIT"
        const val ACTION_ADD_DOWNLOAD = "androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD"
        const val KEY_DOWNLOAD_REQUEST = "download_request"

        @JvmStatic
        fun start(context: Context, clazz: Class<out DownloadService>) {
            context.startService(Intent(context, clazz).setAction(ACTION_INIT))
        }

        @JvmStatic
        fun sendAddDownload(context: Context, clazz: Class<out DownloadService>, downloadRequest: DownloadRequest, foreground: Boolean) {
            require(!foreground) { "The stand-in runs downloads in the background only" }
            context.startService(
                Intent(context, clazz).setAction(ACTION_ADD_DOWNLOAD).putExtra(KEY_DOWNLOAD_REQUEST, downloadRequest)
            )
        }
    }
}
