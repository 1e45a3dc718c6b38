// Stand-in for androidx.media3.exoplayer.offline.DownloadManager (media3 is not served): downloads
// whole progressive files. addDownload queues the request in the index and fetches its URI through
// the upstream DataSource (HTTP) on the executor into the cache, under the request's cache key
// (customCacheKey, else the URI). Each change (QUEUED, DOWNLOADING, then COMPLETED or FAILED) is
// written to the index and reported to the listeners on the main thread. One attempt per request
// (media3 retries); downloads left unfinished in the index are started again when the manager is
// made. Requirements are not checked: downloads start at once.
package androidx.media3.exoplayer.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.database.DatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.exoplayer.scheduler.Requirements
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

@Suppress("UNUSED_PARAMETER")
class DownloadManager(
    context: Context,
    databaseProvider: DatabaseProvider,
    private val cache: Cache,
    private val upstreamFactory: DataSource.Factory,
    private val executor: Executor
) {
    val downloadIndex = DownloadIndex(databaseProvider)
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Ids of the requests queued or downloading now. */
    private val active = HashSet<String>()

    init {
        val unfinished = ArrayList<DownloadRequest>()
        downloadIndex.getDownloads(Download.STATE_QUEUED, Download.STATE_DOWNLOADING).use {
            while (it.moveToNext()) unfinished.add(it.download.request)
        }
        unfinished.forEach { addDownload(it) }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /** Queues [request]; one already queued or downloading under its id is left to run. */
    fun addDownload(request: DownloadRequest) {
        synchronized(active) {
            if (!active.add(request.id)) return
        }
        update(Download(request, Download.STATE_QUEUED), null)
        executor.execute { download(request) }
    }

    private fun download(request: DownloadRequest) {
        update(Download(request, Download.STATE_DOWNLOADING), null)
        val key = request.customCacheKey ?: request.uri.toString()
        val failure = try {
            if (cache.getCachedFile(key) == null) {
                upstreamFactory.createDataSource().open(request.uri, key).use { cache.write(key, it) }
            }
            null
        } catch (e: Exception) {
            e
        }
        update(Download(request, if (failure == null) Download.STATE_COMPLETED else Download.STATE_FAILED), failure)
        synchronized(active) { active.remove(request.id) }
    }

    private fun update(download: Download, finalException: Exception?) {
        downloadIndex.putDownload(download)
        mainHandler.post { listeners.forEach { it.onDownloadChanged(this, download, finalException) } }
    }

    interface Listener {
        fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {}
        fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {}
    }

    companion object {
        @JvmField
        val DEFAULT_REQUIREMENTS = Requirements(Requirements.NETWORK)
    }
}
