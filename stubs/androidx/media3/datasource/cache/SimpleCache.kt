// Stand-in for androidx.media3.datasource.cache.SimpleCache (media3 is not served): one file per
// cache key in cacheDir, named by the key's SHA-1. The file names are the index, so the database
// provider media3 keeps its cache index in is taken but not needed.
package androidx.media3.datasource.cache

import androidx.media3.database.DatabaseProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

@Suppress("UNUSED_PARAMETER")
class SimpleCache(
    private val cacheDir: File,
    private val evictor: CacheEvictor,
    databaseProvider: DatabaseProvider
) : Cache {

    @Synchronized
    override fun getCachedFile(key: String): File? =
        fileFor(key).takeIf { it.isFile }?.also { it.setLastModified(System.currentTimeMillis()) }

    override fun write(key: String, input: InputStream) {
        cacheDir.mkdirs()
        val partial = File.createTempFile("download", ".part", cacheDir)
        try {
            partial.outputStream().use { input.copyTo(it) }
            synchronized(this) {
                if (!partial.renameTo(fileFor(key))) throw IOException("Cannot store $key in $cacheDir")
                evictor.evict(cacheDir.listFiles { file -> file.name.endsWith(SUFFIX) }!!.toList())
            }
        } finally {
            partial.delete()
        }
    }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) } + SUFFIX)
    }

    private companion object {
        const val SUFFIX = ".media"
    }
}
