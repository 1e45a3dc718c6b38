package com.eltetor.mobileadssdk.internal

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * One measurement session. A hidden WebView loads the service script and one `<script src>` per
 * verification resource; every event reaches the page through evaluateJavascript, in the order
 * sent, once the page has loaded.
 */
internal class OmAdSession(private val adPartner: AdPartner, private val omContext: OmContext) {

    val events get() = this
    var adEvents: OmAdEvents? = null
    var isFinished = false
        private set
    var adView: WeakReference<View>? = null
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    // Touched only on the main thread: scripts waiting for the page, with the callback of each.
    private val pending = ArrayList<Pair<String, ValueCallback<String>?>>()
    private var pageLoaded = false
    private var webView: WebView? = null

    init {
        mainHandler.post {
            webView = WebView(SdkInitializer.applicationContext).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        pageLoaded = true
                        flush()
                    }
                }
                val verificationScripts = omContext.resources.joinToString("") {
                    "<script src=\"${TextUtils.htmlEncode(it.url.toString())}\"></script>"
                }
                val html = "<html><head><script>${omContext.script}</script>$verificationScripts</head><body></body></html>"
                loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }

    fun registerAdView(view: View) {
        adView = WeakReference(view)
    }

    fun start() {
        if (!started.add(this)) return
        SdkServices.getInstance().deviceObserver?.start()
        val verifications = JSONArray(omContext.resources.map {
            JSONObject().put("vendorKey", it.vendor).put("resourceUrl", it.url.toString())
                .put("verificationParameters", it.params)
        })
        send(
            "sessionStart", JSONObject()
                .put("partner", JSONObject().put("name", omContext.partner.name).put("version", omContext.partner.version))
                .put("adSessionType", adPartner.type.name)
                .put("verifications", verifications)
                .put("deviceVolume", VolumeChangeMonitor.shared.value.toDouble())
                .toString()
        )
    }

    fun send(event: String, json: String? = null) = post(script(event, json), null)

    fun finish() {
        if (isFinished) return
        isFinished = true
        started.remove(this)
        post(script("finish", null)) {
            webView?.destroy()
            webView = null
        }
    }

    private fun post(script: String, done: ValueCallback<String>?) {
        mainHandler.post {
            pending.add(script to done)
            if (pageLoaded) flush()
        }
    }

    private fun flush() {
        val view = webView ?: return
        pending.forEach { (script, done) -> view.evaluateJavascript(script, done) }
        pending.clear()
    }

    /** The calls into res/raw/omsdk_v1.js: the only place that names its entries. */
    private fun script(event: String, json: String?) = when (event) {
        "sessionStart" -> "omsdk.startSession($json);"
        "finish" -> "omsdk.finishSession();"
        else -> "omsdk.publish(${JSONObject.quote(event)}, $json);"
    }

    companion object {
        /** Sessions between start() and finish(); read and changed on the main thread. */
        val started = LinkedHashSet<OmAdSession>()

        /** Hands a watcher's state to every started session. */
        fun broadcast(event: String, json: String) = started.forEach { it.send(event, json) }
    }
}
