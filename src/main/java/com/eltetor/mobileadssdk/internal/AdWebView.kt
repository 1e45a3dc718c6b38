/*
 * Wraps a WebView for ad HTML: it loads markup under a fixed base URL and starts a 10-second timer
 * that calls the timeout listener unless page loading finishes first. Every navigation request is
 * reported to the touch listener as a URL and then blocked. PageClient passes page-finished and
 * navigation events on to extra clients registered through addWebViewClient. ConsoleChromeClient
 * sends JavaScript errors and warnings to the log. Taps are picked up by a gesture detector that
 * watches touch events while still letting the WebView handle them.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eltetor.mobileadssdk.common.BMALog

/**
 * Our additions on the webView.
 * One thing is the redirect handling, another one is touch gesture handling.
 */
@Suppress("DEPRECATION")
internal open class AdWebView(context: Context) : WebView(context) {

    val baseUrl = "https://cdn.adcontent.example/"
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Posted 200 ms after each navigation request, so redirecting stays true only briefly after
     * one.
     */
    private val resetRedirectTask = Runnable {
        redirecting = false
    }
    /**
     * Extra clients get onPageFinished and, on API 24 and up, shouldOverrideUrlLoading from
     * PageClient. The WebView itself only ever holds PageClient.
     */
    private val webViewClients = arrayListOf<WebViewClient>()

    internal var redirecting = false

    init {
        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        with(settings) {
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
        }

        // Timeout cancelling, navigation blocking and console logging all depend on these two
        // clients, so assigning webViewClient or webChromeClient later would bypass them.
        webViewClient = PageClient()
        webChromeClient = ConsoleChromeClient()

        val gestureDetector = GestureDetectorFactory.createTapDetector(context, PointClickHandler(this))
        // Returning false leaves the event unconsumed, so the WebView still scrolls and handles
        // clicks while the detector only observes.
        setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            //Forwards event handling to the webView
            false
        }
    }

    /**
     * Used internally by the webView for capturing touch input
     */
    internal var touchListener: (String?, Point?) -> Unit = NoOpClickListener

    /**
     * Called on timeout during page load
     */
    private var onLoadTimeout: () -> Unit = NoOpUnitCallback

    fun setOnLoadTimeoutListener(listener: () -> Unit) {
        onLoadTimeout = listener
    }

    fun setWebViewOnTouchListener(listener: (String?, Point?) -> Unit) {
        touchListener = listener
    }

    /**
     * Adds a webView client in addition to the one already exposed by AdWebView.
     */
    fun addWebViewClient(pageFinishedClient: WebViewClient) {
        webViewClients.add(pageFinishedClient)
    }

    fun loadAdHtml(html: String) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
        // The timer starts once the load is queued; onPageFinished removes it, otherwise
        // onLoadTimeout runs after 10000 ms.
        timeoutHandler.postDelayed(timeoutTask, timeoutMillis)
    }

    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())
    private val timeoutMillis = 10000L

    private val timeoutTask = Runnable {
        onLoadTimeout()
    }

    private inner class PageClient : WebViewClient() {
        /**
         * Called when the page has been loaded
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            timeoutHandler.removeCallbacks(timeoutTask)
            for (it in webViewClients) {
                it.onPageFinished(view, url)
            }
        }

        /**
         * Each navigation is reported to touchListener with its URL and a null point, then vetoed
         * by returning true, so the page never leaves its HTML. The extra clients' own return
         * values are ignored.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            redirecting = true
            mainHandler.postDelayed(resetRedirectTask, 200)
            touchListener.invoke(request?.url?.toString(), null)
            // The request-based overload exists only from API 24 (N), so it is forwarded to the
            // extra clients only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (it in webViewClients) {
                    it.shouldOverrideUrlLoading(view, request)
                }
            }
            // intentially return true in all cases to abort loading
            return true
        }
    }

    private inner class ConsoleChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            consoleMessage?.let {
                // Messages mentioning the default video poster are dropped. Of the rest, only
                // ERROR and WARNING levels are logged; tip, log and debug messages are not.
                if (!it.message().contains("android-webview-video-poster:default_video_poster")) {
                    if (it.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        BMALog.e(
                            "BMAS:WEB_VIEW",
                            "JS ${it.messageLevel()} ${it.message()}; LineNumber: ${it.lineNumber()}; SourceID: ${it.sourceId()}"
                        )
                    } else if (it.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                        BMALog.w(
                            "BMAS:WEB_VIEW",
                            "JS ${it.messageLevel()} ${it.message()}; LineNumber: ${it.lineNumber()}; SourceID: ${it.sourceId()}"
                        )
                    }
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * Video elements without a poster get this blank 10x10 bitmap as their placeholder image.
         */
        override fun getDefaultVideoPoster(): Bitmap {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        }
    }
}
