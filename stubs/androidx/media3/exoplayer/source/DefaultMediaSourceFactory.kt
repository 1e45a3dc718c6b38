// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (media3 is not served):
// progressive media read through the given DataSource factory (for the SDK, the cache data source).
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val configuration = checkNotNull(mediaItem.localConfiguration) { "The media item has no URI" }
        return object : MediaSource {
            override fun open() =
                dataSourceFactory.createDataSource().open(configuration.uri, configuration.customCacheKey)
        }
    }
}
