/*
 * Writes one request's headers and optional body onto an HttpURLConnection, then logs the outgoing
 * request. The body is sent as its toString() in UTF-8. A non-null body adds JSON content type,
 * byte length, the bearer token from HttpClient.authToken and an Accept header; without one only
 * the User-Agent is set. run has to come before the response is read, because HttpURLConnection
 * rejects request properties once it is connected.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

internal class RequestWriter(
    private val body: Any?,
    private val connection: HttpURLConnection,
    private val method: Int,
) {
    fun run() {
        val payload = body?.toString()

        val headers =
            buildMap {
                this["User-Agent"] = NetworkUtils.webViewUserAgent

                if (payload != null) {
                    // Counts UTF-8 bytes, not characters: a 10-character body with one two-byte
                    // character gives 11.
                    this["Content-Length"] =
                        payload.toByteArray(StandardCharsets.UTF_8).size.toString()
                    this["Content-Type"] = "application/json"
                    this["Authorization"] = "Bearer ${HttpClient.authToken}"
                    this["Accept"] = "*/*"
                }
            }

        for ((key, value) in headers.entries) {
            connection.setRequestProperty(key, value)
        }

        payload?.let { body ->
            connection.outputStream.writer(StandardCharsets.UTF_8).use {
                it.write(body)
                it.flush()
            }
        }

        val url = connection.url.toString()

        // Any method other than POST is logged with the GET label and no headers.
        if (method == HttpRequestMethod.POST) {
            BMALog.d("BMAS:HTTP", "--> POST $url")
            for ((key, value) in headers.entries) {
                // The bearer token is kept out of the log
                val shownValue = if (key == "Authorization") "<redacted>" else value
                BMALog.d("BMAS:HTTP", "- $key: $shownValue")
            }
            payload?.let {
                BMALog.d("BMAS:HTTP", it)
                BMALog.d(
                    "BMAS:HTTP",
                    "--> END POST (${it.toByteArray(StandardCharsets.UTF_8).size}-byte body)",
                )
            }
        } else {
            BMALog.d("BMAS:HTTP", "--> GET $url")
        }
    }
}
