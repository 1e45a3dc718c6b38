// Stand-in for androidx.media3.datasource.DefaultDataSource (media3 is not served): opens local files
// and content URIs itself and hands every other URI (http, https) to the upstream factory.
package androidx.media3.datasource

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class DefaultDataSource private constructor(
    private val context: Context,
    private val upstream: DataSource
) : DataSource {

    override fun open(uri: Uri, key: String?): InputStream = when (uri.scheme) {
        null, "file" -> FileInputStream(uri.path)
        ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_ANDROID_RESOURCE ->
            context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        else -> upstream.open(uri, key)
    }

    class Factory(context: Context, private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
        private val context = context.applicationContext

        override fun createDataSource(): DataSource = DefaultDataSource(context, upstreamFactory.createDataSource())
    }
}
