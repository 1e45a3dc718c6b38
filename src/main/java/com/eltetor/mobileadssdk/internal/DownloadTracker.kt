package com.eltetor.mobileadssdk.internal

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/** Tracks media that has been downloaded to local storage.  */
@OptIn(UnstableApi::class)
internal class DownloadTracker(val dataSourceFactory: DataSource.Factory, downloadManager: DownloadManager) : DownloadHelper.Callback {

    private val downloadIndex = downloadManager.downloadIndex
    /**
     * The listener waiting on each helper being prepared, so a preparation error reaches only it.
     */
    val helperListeners = ConcurrentHashMap<DownloadHelper, DownloadStateListener>()

    /**
     * A copy-on-write set lets listeners be added or removed while a notification loop is running.
     */
    val listeners: CopyOnWriteArraySet<DownloadStateListener> = CopyOnWriteArraySet()
    /**
     * Keyed by request URI, so each URI keeps only its latest download state.
     */
    val downloads = LinkedHashMap<Uri, Download>()

    init {
        // Persisted downloads are loaded before the manager listener is added, so later changes
        // overwrite the loaded entries.
        loadDownloads()
        downloadManager.addListener(ManagerListener())
    }

    private fun loadDownloads() {
        try {
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            // If the index cannot be queried, only a warning is logged and the map starts empty.
            BMALog.w("BMAS", ErrorMessage.FAILED_TO_QUERY_DOWNLOADS.message, e)
        }
    }

    /** Interface that clients will implement to be alerted when changes to downloads state take place.  */
    internal interface DownloadStateListener {
        /** Called when the state of a download changes.  */
        fun onChanged()

        /** Called when an error takes place.  */
        fun onError(e: java.lang.Exception)
    }

    override fun onPrepared(helper: DownloadHelper) {
        helperListeners.remove(helper)
        // The fixed UTF-8 bytes become the request's data.
        val downloadRequest = helper.getDownloadRequest(Util.getUtf8Bytes("Northwind"))
        DownloadService.sendAddDownload(
            SdkInitializer.applicationContext,
            EltetorDownloadService::class.java,
            downloadRequest!!,
            false
        )
        // The helper is released only after the add request has been sent.
        helper.release()
    }

    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        // A preparation error queues no download and only notifies the helper's listener.
        helperListeners.remove(helper)?.onError(e)
        helper.release()
    }

    private inner class ManagerListener : DownloadManager.Listener {
        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            downloads.remove(download.request.uri)
            listeners.forEach { it.onChanged() }
        }

        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            downloads[download.request.uri] = download
            listeners.forEach { it.onChanged() }
        }
    }
}
