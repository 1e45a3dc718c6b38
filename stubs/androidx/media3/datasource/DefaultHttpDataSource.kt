// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (media3 is not served): a GET over
// HttpURLConnection with media3's default 8 s timeouts; a response outside 2xx is an IOException.
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpDataSource private constructor() : DataSource {

    override fun open(uri: Uri, key: String?): InputStream {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("Response code: $code for $uri")
        }
        return connection.inputStream
    }

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultHttpDataSource()
    }
}
