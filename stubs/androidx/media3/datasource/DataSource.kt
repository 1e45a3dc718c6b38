// Stand-in for androidx.media3.datasource.DataSource (media3 is not served): a reader of media bytes.
// media3's open/read/close over a DataSpec is narrowed to one call that opens a stream.
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException
import java.io.InputStream

interface DataSource {
    /** Opens [uri] from its start; [key] names it in a cache (null: the URI). The caller closes it. */
    @Throws(IOException::class)
    fun open(uri: Uri, key: String?): InputStream

    interface Factory {
        fun createDataSource(): DataSource
    }
}
