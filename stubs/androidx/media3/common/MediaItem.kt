// Stand-in for androidx.media3.common.MediaItem (media3 is not served): what to play or download.
package androidx.media3.common

import android.net.Uri

/**
 * Only the id and local configuration are kept, and neither class overrides equals, unlike media3,
 * where MediaItem and LocalConfiguration compare by value.
 */
class MediaItem private constructor(val mediaId: String, val localConfiguration: LocalConfiguration?) {

    /** Where the media is and how it is cached. */
    class LocalConfiguration(
        val uri: Uri,
        val mimeType: String?,
        val customCacheKey: String?,
        val streamKeys: List<StreamKey>
    )

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var customCacheKey: String? = null
        private var mimeType: String? = null
        private var streamKeys: List<StreamKey> = emptyList()

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setCustomCacheKey(customCacheKey: String?) = apply { this.customCacheKey = customCacheKey }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setStreamKeys(streamKeys: List<StreamKey>?) = apply { this.streamKeys = streamKeys ?: emptyList() }

        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it, mimeType, customCacheKey, streamKeys) })
    }

    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = Builder().setUri(uri).build()

        @JvmStatic
        fun fromUri(uri: String): MediaItem = fromUri(Uri.parse(uri))
    }
}
