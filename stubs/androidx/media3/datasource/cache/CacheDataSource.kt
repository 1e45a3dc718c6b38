// Stand-in for androidx.media3.datasource.cache.CacheDataSource (media3 is not served): serves a
// file from the cache when it is there and reads the upstream source otherwise. The cache is filled
// by downloads only: the SDK sets no write sink, the one mode the stand-in serves.
package androidx.media3.datasource.cache

import android.net.Uri
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class CacheDataSource private constructor(
    private val cache: Cache,
    private val upstream: DataSource,
    private val flags: Int
) : DataSource {

    override fun open(uri: Uri, key: String?): InputStream {
        val cached = cache.getCachedFile(key ?: uri.toString()) ?: return upstream.open(uri, key)
        return try {
            FileInputStream(cached)
        } catch (e: IOException) {
            if (flags and FLAG_IGNORE_CACHE_ON_ERROR == 0) throw e
            upstream.open(uri, key)
        }
    }

    class Factory : DataSource.Factory {
        private var cache: Cache? = null
        private var upstreamFactory: DataSource.Factory? = null
        private var flags = 0

        fun setCache(cache: Cache) = apply { this.cache = cache }
        fun setUpstreamDataSourceFactory(upstreamFactory: DataSource.Factory?) =
            apply { this.upstreamFactory = upstreamFactory }
        fun setCacheWriteDataSinkFactory(cacheWriteDataSinkFactory: DataSink.Factory?) = apply {
            require(cacheWriteDataSinkFactory == null) { "The stand-in cache is written by downloads only" }
        }
        fun setFlags(flags: Int) = apply { this.flags = flags }

        override fun createDataSource(): DataSource =
            CacheDataSource(checkNotNull(cache) { "setCache first" }, checkNotNull(upstreamFactory) {
                "setUpstreamDataSourceFactory first"
            }.createDataSource(), flags)
    }

    companion object {
        const val FLAG_IGNORE_CACHE_ON_ERROR = 2
    }
}
