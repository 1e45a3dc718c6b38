// Stand-in for androidx.media3.datasource.cache.CacheEvictor (media3 is not served): decides which
// cached files go when the cache changes.
package androidx.media3.datasource.cache

import java.io.File

interface CacheEvictor {
    /** Called after a file was added to the cache; deletes what must go among [files]. */
    fun evict(files: List<File>)
}
