// Stand-in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor (media3 is not
// served): above maxBytes, deletes the least recently used files (oldest modification time; reads
// touch it) until the cache fits again.
package androidx.media3.datasource.cache

import java.io.File

class LeastRecentlyUsedCacheEvictor(private val maxBytes: Long) : CacheEvictor {

    override fun evict(files: List<File>) {
        var total = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= maxBytes) return
            val length = file.length()
            if (file.delete()) total -= length
        }
    }
}
