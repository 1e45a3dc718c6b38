// Stand-in for the SDK's ad server (init endpoint, ad endpoint, VAST, media, images, trackers): a
// small HTTP server on this machine's loopback address, on a free port, for the example and tests.
//
// - POST /mediation-adapter/init: answers 200 with the config JSON held for the app key sent in the
//   "Authorization: Bearer <app key>" header; an unknown key gets {"can_continue":false,"message":…}.
// - POST /vast/ad: reads "ad_unit_id" from the JSON body; answers 200 {"vast_url":"<baseUrl>/<ad unit
//   id>.xml"} when the data folder holds the file `<ad unit id>.xml`, else 204 (no fill).
// - GET of a path naming a file in the data folder (subfolders allowed): the file, with a content type
//   from its extension. In text files (.xml, .html, .htm, .js, .json, .css, .txt) every `{{BASE}}` is
//   replaced with [baseUrl] (e.g. http://127.0.0.1:41234, no trailing slash), so data can point back
//   at the server on its random port: `<MediaFile>{{BASE}}/video.mp4</MediaFile>`.
// - Any other GET (a tracking URL): recorded in [requests] as its raw path and query, as sent, in
//   arrival order, and answered 200 with no body. Anything else gets 404.
// The SDK reaches it through the `eltetor.server` system property, which the caller sets to [baseUrl].
package com.eltetor.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * @param dataFolder the folder whose files are served (VAST files named `<ad unit id>.xml`).
 * @param configs the init answer (JSON text) for each app key.
 */
class AdServer(private val dataFolder: File, private val configs: Map<String, String>) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val recorded = ArrayList<String>()

    /** The server's address, `http://127.0.0.1:<port>`; set by [start]. */
    lateinit var baseUrl: String
        private set

    /** The tracking requests received so far (raw path + query), oldest first. */
    val requests: List<String>
        get() = synchronized(recorded) { recorded.toList() }

    /** Binds a free port on the loopback address, starts serving and returns [baseUrl]. */
    fun start(): String {
        val loopback = InetAddress.getLoopbackAddress()
        val httpServer = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool().also { httpServer.executor = it }
        baseUrl = "http://${loopback.hostAddress}:${httpServer.address.port}"
        httpServer.start()
        server = httpServer
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/mediation-adapter/init" -> {
                exchange.requestBody.readBytes()
                val appKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val config = configs[appKey]
                    ?: JSONObject().put("can_continue", false).put("message", "Unknown app key: $appKey").toString()
                send(exchange, 200, "application/json", config.toByteArray())
            }
            exchange.requestMethod == "POST" && path == "/vast/ad" -> {
                val adUnitId = JSONObject(String(exchange.requestBody.readBytes())).optString("ad_unit_id")
                if (fileAt("/$adUnitId.xml") == null) {
                    send(exchange, 204, null, ByteArray(0))
                } else {
                    val vastUrl = baseUrl + URI(null, null, "/$adUnitId.xml", null).rawPath
                    send(exchange, 200, "application/json", JSONObject().put("vast_url", vastUrl).toString().toByteArray())
                }
            }
            exchange.requestMethod == "GET" -> {
                val file = fileAt(path)
                if (file != null) {
                    val type = CONTENT_TYPES[file.extension.lowercase()] ?: "application/octet-stream"
                    val bytes = if (file.extension.lowercase() in TEXT_EXTENSIONS) {
                        file.readText().replace(BASE_TOKEN, baseUrl).toByteArray()
                    } else {
                        file.readBytes()
                    }
                    send(exchange, 200, type, bytes)
                } else {
                    val query = exchange.requestURI.rawQuery?.let { "?$it" } ?: ""
                    synchronized(recorded) { recorded.add(exchange.requestURI.rawPath + query) }
                    send(exchange, 200, null, ByteArray(0))
                }
            }
            else -> send(exchange, 404, null, ByteArray(0))
        }
    }

    /** The data folder's file at the (decoded) URL path, or null; paths leaving the folder find nothing. */
    private fun fileAt(path: String): File? {
        val root = dataFolder.canonicalFile
        val file = File(root, path.removePrefix("/")).canonicalFile
        return file.takeIf { it.isFile && it.path.startsWith(root.path + File.separator) }
    }

    private fun send(exchange: HttpExchange, code: Int, contentType: String?, body: ByteArray) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    companion object {
        /** The token that served text files carry in place of [baseUrl]. */
        const val BASE_TOKEN = "{{BASE}}"

        private val TEXT_EXTENSIONS = setOf("xml", "html", "htm", "js", "json", "css", "txt")

        private val CONTENT_TYPES = mapOf(
            "xml" to "application/xml; charset=utf-8",
            "html" to "text/html; charset=utf-8",
            "htm" to "text/html; charset=utf-8",
            "js" to "application/javascript; charset=utf-8",
            "json" to "application/json; charset=utf-8",
            "css" to "text/css; charset=utf-8",
            "txt" to "text/plain; charset=utf-8",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "3gp" to "video/3gpp",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "svg" to "image/svg+xml",
        )
    }
}
