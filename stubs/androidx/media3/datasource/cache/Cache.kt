// Stand-in for androidx.media3.datasource.cache.Cache (media3 is not served): whole media files kept
// under a cache key (media3 keeps byte spans; the stand-in keeps complete files only).
package androidx.media3.datasource.cache

import java.io.File
import java.io.IOException
import java.io.InputStream

interface Cache {
    /** The complete file cached under [key], or null when there is none. */
    fun getCachedFile(key: String): File?

    /** Stores all of [input] under [key]; the entry appears only once it is whole. */
    @Throws(IOException::class)
    fun write(key: String, input: InputStream)
}
