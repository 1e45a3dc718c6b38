/*
 * Runs the SDK's HTTP requests and shapes their results. requestMapped posts a body and maps the
 * text reply, requestAsText decodes the raw bytes as UTF-8, and requestWithTimeout runs an
 * HttpRequestTask under an overall limit, turning any exception into a response with code -1.
 * authToken is shared state that RequestWriter reads when it writes headers. The other helpers
 * rewrite a URL's server part from a system property, check that a URL decodes, and log a reply's
 * status, headers and body.
 */
package com.eltetor.mobileadssdk.internal

import android.util.Log
import com.eltetor.mobileadssdk.common.BMALog
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.withTimeout

internal object HttpClient {
    /**
     * Sent as the bearer token on each request that carries a body.
     */
    var authToken: String? = null

    /**
     * Server address setting: when the system property `eltetor.server` (a scheme and host[:port])
     * is set, it replaces the scheme and host[:port] of [url]. Unset, [url] stands.
     */
    internal fun serverUrl(url: String): String {
        val server = System.getProperty("eltetor.server") ?: return url
        // The path starts at the first "/" after "scheme://"; a URL without one keeps no path.
        val pathStart = url.indexOf('/', url.indexOf("://") + 3)
        // Without "://" the first indexOf yields -1, so the search for '/' starts at index 2, and
        // everything from the first slash found there on is kept.
        return server + if (pathStart < 0) "" else url.substring(pathStart)
    }

    suspend fun requestAsText(
        url: String,
        method: Int,
        body: Any? = null,
    ): HttpResponse<String> {
        val result = requestWithTimeout(url, method, body)
        // String(bytes, UTF_8) replaces malformed bytes instead of throwing, so decoding never
        // fails here.
        return HttpResponse(
            code = result.code,
            message = result.message,
            data = result.data?.let { String(it, StandardCharsets.UTF_8) },
            detail = result.detail,
        )
    }

    suspend fun <T : Any> requestMapped(
        url: String,
        body: Any?,
        transform: (String) -> T?,
    ): HttpResponse<T> {
        val result = requestAsText(url, HttpRequestMethod.POST, body)
        // Always a POST. If the transform throws or returns null, data is null while code, message
        // and detail still pass through.
        return HttpResponse(
            code = result.code,
            message = result.message,
            data = result.data?.let { runCatching { transform(it) }.getOrNull() },
            detail = result.detail,
        )
    }

    suspend fun requestWithTimeout(
        url: String,
        method: Int,
        body: Any?,
    ): HttpResponse<ByteArray> {
        return try {
            // The limit covers the whole task, reading the reply included. Its
            // TimeoutCancellationException is an Exception, so the catch below turns a timeout
            // into code -1 as well.
            withTimeout(timeMillis = HttpTimeouts.REQUEST_TIMEOUT_MS.toLong()) {
                HttpRequestTask(url, method, body).run()
            }
        } catch (ex: Exception) {
            // -1 marks a request that never produced an HTTP status; message holds the exception's
            // text or is empty.
            HttpResponse(
                code = -1,
                message = ex.message.orEmpty(),
                data = null,
                detail = null,
            )
        }
    }

    @JvmStatic
    fun isImproperlyEncoded(url: String): Boolean {
        val isImproperlyEncoded =
            try {
                // The decoded text is discarded; only whether decoding throws matters, as it does
                // for a '%' not followed by two hex digits.
                URLDecoder.decode(url, StandardCharsets.UTF_8.name())
                false
            } catch (ex: Throwable) {
                true
            }

        if (isImproperlyEncoded) {
            BMALog.d("BMAS", ErrorMessage.IMPROPERLY_ENCODED_URL.format(url))
        }

        return isImproperlyEncoded
    }

    fun logResponse(
        connection: HttpURLConnection,
        startTime: Long,
        data: ByteArray?,
        detail: String?,
    ) {
        val elapsedTime = System.currentTimeMillis() - startTime
        val protocol = "HTTP"
        val n = "END"
        val specialTag = "BMAS:$protocol"

        fun stringHeader(
            header: String?,
            values: List<String?>,
        ): String = "- $header: ${values.joinToString(";")}"

        BMALog.d(
            specialTag,
            "<-- ${connection.responseCode} ${connection.responseMessage} ${connection.url} (${elapsedTime}ms)",
        )

        connection.headerFields.forEach { (header, values) ->
            BMALog.v(specialTag, stringHeader(header, values))
        }

        // Body bytes come first, then the error-stream text, then an empty string.
        val responseText = data?.let { String(it, StandardCharsets.UTF_8) } ?: detail ?: ""

        if (responseText.isNotEmpty() && BMALog.logLevel == Log.VERBOSE) {
            BMALog.v(specialTag, responseText)
        }

        if (BMALog.logLevel == Log.VERBOSE) {
            if (connection.headerFields.isNotEmpty() || responseText.isNotEmpty()) {
                // Counts the raw body bytes, else the UTF-8 size of the error text; with neither,
                // no byte count is printed.
                val size =
                    when {
                        data != null -> data.size
                        detail == null -> null
                        else -> responseText.toByteArray(StandardCharsets.UTF_8).size
                    }
                val byteCount = size?.let { "($it-byte body)" } ?: ""
                BMALog.d(specialTag, "<-- $n $protocol $byteCount")
            }
        }
    }
}
