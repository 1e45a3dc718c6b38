/*
 * Lazily creates and shares one set of media3 objects for ad video: a database provider, an
 * LRU-evicted disk cache, an HTTP source factory, a download manager with its tracker, and a
 * read-only cache source factory. Every accessor is synchronized on the object, so nested getter
 * calls reenter the same lock and each piece is built once. SdkInitializer.applicationContext must
 * be ready before the first call.
 */
package com.eltetor.mobileadssdk.internal

import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executors

internal object VideoCacheManager {

    internal var downloadManager: DownloadManager? = null
        private set
    private var downloadHelper: DownloadTracker? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var videoCache: SimpleCache? = null
    private var httpFactory: DefaultHttpDataSource.Factory? = null
    private var cacheFactory: CacheDataSource.Factory? = null

    @Synchronized
    fun initDownloadManager() {
        if (downloadManager == null) {
            val requirements = DownloadManager.DEFAULT_REQUIREMENTS
            // The download manager writes into the same cache and database that playback reads
            // through getCacheDataSourceFactory, and uses a fixed pool of six threads as its
            // executor.
            downloadManager = DownloadManager(
                SdkInitializer.applicationContext,
                getDatabaseProvider(),
                getVideoCache(),
                getHttpDataSourceFactory(),
                Executors.newFixedThreadPool(6)
            )
            downloadHelper = DownloadTracker(
                getHttpDataSourceFactory(),
                downloadManager!!
            )
        }
    }

    @Synchronized
    fun getCacheDataSourceFactory(): DataSource.Factory {
        if (cacheFactory == null) {
            val upstreamFactory =
                DefaultDataSource.Factory(SdkInitializer.applicationContext, getHttpDataSourceFactory())
            // A null write sink makes playback read from the cache without adding to it, and
            // FLAG_IGNORE_CACHE_ON_ERROR falls back to the network when a cache read fails.
            cacheFactory = CacheDataSource.Factory()
                .setCache(getVideoCache())
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
        return cacheFactory!!
    }

    @Synchronized
    fun getDatabaseProvider(): DatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = StandaloneDatabaseProvider(SdkInitializer.applicationContext)
        }
        return databaseProvider!!
    }

    @Synchronized
    fun getVideoCache(): Cache {
        // SimpleCache allows only one instance per directory, which this single lazily built field
        // guarantees; once the cache exceeds 100,000,000 bytes, the least recently used entries
        // are evicted first.
        if (videoCache == null) {
            val cacheDir = File(SdkInitializer.applicationContext.filesDir, "EltetorAdVideoCache")
            val evictor = LeastRecentlyUsedCacheEvictor(100_000_000L)
            videoCache = SimpleCache(cacheDir, evictor, getDatabaseProvider())
        }
        return videoCache!!
    }

    @Synchronized
    fun getDownloadHelper(): DownloadTracker {
        // Calling initDownloadManager first makes the non-null assertion below hold.
        initDownloadManager()
        return downloadHelper!!
    }

    @Synchronized
    fun getHttpDataSourceFactory(): DataSource.Factory {
        if (httpFactory == null) {
            httpFactory = DefaultHttpDataSource.Factory()
        }
        return httpFactory!!
    }

}
