// Stand-in for androidx.media3.exoplayer.offline.DownloadIndex (media3 is not served): every
// download's request and state, kept in a table of the DatabaseProvider's SQLite database, so it
// outlives the process as the cache files do.
package androidx.media3.exoplayer.offline

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.media3.database.DatabaseProvider

/**
 * In media3, DownloadIndex is an interface implemented by DefaultDownloadIndex, and putDownload
 * belongs to WritableDownloadIndex; this stub is a concrete class built on the provider and
 * carries putDownload itself.
 */
class DownloadIndex(private val databaseProvider: DatabaseProvider) {

    init {
        databaseProvider.writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE (id TEXT PRIMARY KEY NOT NULL, uri TEXT NOT NULL, " +
                "mime_type TEXT, custom_cache_key TEXT, data BLOB, state INTEGER NOT NULL)"
        )
    }

    /** The downloads in any of [states]; all of them when none is given. */
    fun getDownloads(vararg states: Int): DownloadCursor {
        val selection = if (states.isEmpty()) null else "state IN (${states.joinToString { "?" }})"
        val args = states.map { it.toString() }.toTypedArray()
        val cursor = databaseProvider.writableDatabase.query(TABLE, null, selection, args, null, null, "rowid")
        return object : DownloadCursor {
            override fun moveToNext() = cursor.moveToNext()
            override val download get() = cursor.toDownload()
            override fun close() = cursor.close()
        }
    }

    fun putDownload(download: Download) {
        val values = ContentValues().apply {
            put("id", download.request.id)
            put("uri", download.request.uri.toString())
            put("mime_type", download.request.mimeType)
            put("custom_cache_key", download.request.customCacheKey)
            put("data", download.request.data)
            put("state", download.state)
        }
        databaseProvider.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun Cursor.toDownload() = Download(
        DownloadRequest(
            getString(getColumnIndexOrThrow("id")),
            Uri.parse(getString(getColumnIndexOrThrow("uri"))),
            getString(getColumnIndexOrThrow("mime_type")),
            getString(getColumnIndexOrThrow("custom_cache_key")),
            getBlob(getColumnIndexOrThrow("data"))
        ),
        getInt(getColumnIndexOrThrow("state"))
    )

    private companion object {
        const val TABLE = "downloads"
    }
}
