package com.eltetor.mobileadssdk.internal

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.withTimeout

internal class HttpRequestTask(
    private val url: String,
    private val method: Int,
    private val body: Any?,
) {
    suspend fun run(): HttpResponse<ByteArray> {
        val startTime = System.currentTimeMillis()

        // URLs whose percent escapes cannot be decoded are rejected before any connection is
        // opened; HttpClient turns the exception into a code -1 response.
        if (HttpClient.isImproperlyEncoded(this.url)) {
            throw IllegalArgumentException(ErrorMessage.IMPROPERLY_ENCODED_URL.format(this.url))
        }

        // Strings that are not valid URIs are rebuilt from their URL parts so they get encoded
        val uri =
            runCatching { URI(this.url) }.getOrElse {
                // URI(String) throws on characters such as spaces, while the multi-argument URI
                // constructor quotes illegal characters in each part.
                // It quotes '%' as well, and every '%' here starts a valid escape (checked above),
                // so that quoting is undone.
                URL(this.url).run {
                    URI(
                        protocol,
                        userInfo,
                        host,
                        port,
                        path,
                        query,
                        ref,
                    )
                }.toString().replace("%25", "%").let(::URI)
            }

        val url = URL(uri.toString())
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection

        connection.connectTimeout = HttpTimeouts.CONNECT_TIMEOUT_MS
        connection.readTimeout = HttpTimeouts.READ_TIMEOUT_MS
        connection.requestMethod = HttpRequestMethod.nameOf(this.method)
        // Only method 2 opens the output stream for a request body.
        connection.doOutput = this.method == HttpRequestMethod.POST

        // Writing the request is bounded by the connect timeout, inside the overall request
        // timeout set by HttpClient.
        withTimeout(timeMillis = HttpTimeouts.CONNECT_TIMEOUT_MS.toLong()) {
            RequestWriter(this@HttpRequestTask.body, connection, this@HttpRequestTask.method).run()
        }

        var data: ByteArray? = null
        var detail: String? = null

        // The status is read first: the JDK's connection (the test host's) has no error stream
        // until the response has arrived, where Android's reads the response for it.
        connection.responseCode
        // An error stream means an error status; its text becomes detail and data stays null.
        if (connection.errorStream != null) {
            detail = connection.errorStream.bufferedReader().use { it.readText() }
        } else {
            data = connection.inputStream.readBytes()
        }

        HttpClient.logResponse(connection, startTime, data, detail)

        return HttpResponse(connection.responseCode, connection.responseMessage, data, detail)
    }
}
