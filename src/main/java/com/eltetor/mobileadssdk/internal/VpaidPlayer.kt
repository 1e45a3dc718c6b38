/*
 * Plays a VPAID creative inside an AdWebView. It loads a bundled HTML page, tells that page to
 * load the creative's script, and then drives the ad by calling page functions through javascript:
 * URLs and evaluateJavascript. Events come back through the registered VpaidJsInterface, where an
 * inner listener updates the player with transition() and forwards each event to the optional
 * eventListener. The expected order is page finished, handshake, initAd, adLoaded, a transition(3)
 * call that sends startAd, adStarted, then adStopped; while the ad is started, a poller reports
 * elapsed time to timeListener about every 200 ms. Any failure goes to failListener and then
 * finish(), which stops the ad and destroys the view.
 */
package com.eltetor.mobileadssdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.eltetor.mobileadssdk.R
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.common.VpaidJsInterface
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class VpaidPlayer(
    context: Context,
    private val vpaidData: VpaidCreative,
    private val slotId: Int
) : AdWebView(context) {

    /**
     * Splits failures by phase: onLoadError covers failures before the start phase and
     * onStartedError covers those after it. Every call to it in this class is followed by
     * finish().
     */
    interface VpaidFailListener {
        fun onStartedError(message: String?)
        fun onLoadError(message: String?)
    }

    private var failListener: VpaidFailListener? = null
    /**
     * Current VPAID state code. It starts at 1, and within this class only transition() moves it,
     * to 2 through 5. The poller reads it (4 means started), and adError reads it to pick the
     * failure kind.
     */
    var state = 1
    private var durationMs: Int? = null
    /**
     * Set once by finish(), so repeated failures or timeouts tear the player down only once.
     */
    private var destroyed = false
    /**
     * Receives elapsed playback in ms from the poller. It defaults to a no-op so it can be called
     * unconditionally.
     */
    var timeListener: (Int) -> Unit = NoOpIntCallback

    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Armed by sendStart with a 2000 ms delay, the same value put into the message. adStarted and
     * finish() cancel it; otherwise it reports a start failure and finishes the player.
     */
    private val startTimeoutTask = Runnable {
        failListener?.onStartedError(ErrorMessage.VPAID_START_TIMED_OUT.format(2000L))
        finish()
    }

    /**
     * Outside observer that gets a copy of each JS event after the player has handled it. finish()
     * nulls it, so nothing is forwarded afterwards.
     */
    private var eventListener: VpaidJsInterface.VpaidEventListener? = null

    init {
        // Each callback first updates this player (state, timers, duration) and only then forwards
        // to eventListener. When transition() rejects an event and finishes the player,
        // eventListener is already null and that event is not forwarded.
        val interfaceObject = VpaidJsInterface(
            object : VpaidJsInterface.VpaidEventListener() {
                override fun adError(error: String?) {
                    // Stops time polling first, so no elapsed-time reports follow an error.
                    pollHandler.removeCallbacks(pollTask)
                    // Indices 2 and above name STARTING, STARTED and STOPPED in STATE_NAMES.
                    // Errors from the start phase on therefore count as start errors, and earlier
                    // ones as load errors.
                    if (StateConverter.toIndex(state) >= 2) {
                        failListener?.onStartedError(error)
                    } else {
                        failListener?.onLoadError(error)
                    }
                    eventListener?.adError(error)
                    finish()
                }

                override fun adLoaded() {
                    transition(2)
                    eventListener?.adLoaded()
                }

                override fun adStarted() {
                    // Cancels the start timeout whatever transition() then decides, so a started
                    // ad never also reports a timeout.
                    timeoutHandler.removeCallbacks(startTimeoutTask)
                    transition(4)
                    eventListener?.adStarted()
                }

                override fun adStopped() {
                    transition(5)
                    eventListener?.adStopped()
                }

                override fun volumeChanged(volume: Int) {
                    eventListener?.volumeChanged(volume)
                }

                override fun adImpression() {
                    eventListener?.adImpression()
                }

                override fun adVideoFirstQuartile() {
                    eventListener?.adVideoFirstQuartile()
                }

                override fun adVideoMidpoint() {
                    eventListener?.adVideoMidpoint()
                }

                override fun adVideoThirdQuartile() {
                    eventListener?.adVideoThirdQuartile()
                }

                override fun adVideoComplete() {
                    eventListener?.adVideoComplete()
                }

                override fun adVideoStart() {
                    eventListener?.adVideoStart()
                }

                override fun handshakeVersion(version: String?) {
                    eventListener?.handshakeVersion(version)
                    // initAd is posted to the main looper, where this player issues its other
                    // WebView calls.
                    Handler(Looper.getMainLooper())
                        .post { initAd(version, this@VpaidPlayer) }
                }

                override fun durationChanged(duration: Int) {
                    // Multiplied by 1000 into ms, so 30 becomes 30000; the result is kept for the
                    // poller's elapsed-time sums.
                    val ms = (duration.toFloat() * 1000).toInt()
                    durationMs = ms
                    eventListener?.durationChanged(ms)
                }

                override fun clickThrough(url: String?, landingPage: String?, advertiser: Boolean) {
                    eventListener?.clickThrough(url, landingPage, advertiser)
                }

                override fun adSkipped() {
                    eventListener?.adSkipped()
                }

                override fun adPaused() {
                    eventListener?.adPaused()
                }

                override fun adPlaying() {
                    eventListener?.adPlaying()
                }

                private fun initAd(vpaidVersion: String?, player: VpaidPlayer) {
                    // Only the exact version string 2.0 is accepted. Any other value, null
                    // included, is a load error and ends the player.
                    if (vpaidVersion == "2.0") {
                        // Page size is the current screen size converted from px to dp.
                        val height = DimensionUtils.pxToDp(ScreenSize.currentHeight)
                        val width = DimensionUtils.pxToDp(ScreenSize.currentWidth)
                        // JSONObject.quote turns the parameters into a quoted, escaped JS string
                        // literal, so quotes inside them cannot break the script. Null parameters
                        // become an empty literal.
                        val parameters = JSONObject.quote(player.vpaidData.adParameters ?: "")
                        player.loadUrl("javascript:initAd($width, $height, $parameters);")
                    } else {
                        player.failListener?.onLoadError(
                            ErrorMessage.UNSUPPORTED_VPAID_VERSION.format(vpaidVersion)
                        )
                        player.finish()
                    }
                }
            }
        )

        // This name must match the one removed in removeAndDestroy.
        addJavascriptInterface(interfaceObject, "VpaidJsInterface")
        // The client starts the creative load once the bundled page has finished loading.
        addWebViewClient(PageFinishedClient())
        // Reads the whole bundled player page from raw resources; use() closes the reader even if
        // reading fails.
        context.resources.openRawResource(R.raw.vpaid_player)
            .bufferedReader()
            .use { reader ->
                loadAdHtml(reader.readText())
            }
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // If the page does not finish loading in time, this reports a load error and finishes the
        // player.
        setOnLoadTimeoutListener {
            failListener?.onLoadError(ErrorMessage.PAGE_LOADING_TIMED_OUT.format(10000L))
            finish()
        }
    }

    /**
     * The command methods here post to the main looper, so they may be called from any thread;
     * posts on one looper run in call order.
     */
    fun resume() {
        Handler(Looper.getMainLooper()).post { sendResume(this) }
    }

    fun skip() {
        Handler(Looper.getMainLooper()).post { sendSkip(this) }
    }

    fun start() {
        Handler(Looper.getMainLooper()).post { sendStart(this) }
    }

    // Advances the VPAID state machine; events that do not fit the current state are only logged.
    fun transition(newState: Int) {
        // Dispatches on StateConverter's index for the current state, then matches newState
        // directly, or through STATE_MAP in two of the branches. Each outcome is logged as
        // accepted, rejected or ignored, and rejections report a failure and finish the player.
        when (StateConverter.toIndex(state)) {
            0 -> {
                // A newState of 0 throws NullPointerException before any index arithmetic; every
                // branch does the same.
                if (newState == 0) throw NullPointerException()
                // newState - 1 == 1 means transition(2) from adLoaded: it is accepted, state
                // becomes 2 and AD_LOADED is emitted for this slot.
                when (newState - 1) {
                    1 -> {
                        logStateChange(newState, 1)
                        state = 2
                        EventBus.emit(slotId, EventBus.Event.EventType.AD_LOADED)
                    }
                    3 -> {
                        logStateChange(newState, 2)
                        // transition(4) here means adStarted arrived before adLoaded, which is
                        // reported as a load error.
                        failListener?.onLoadError(ErrorMessage.VPAID_AUTO_START_ERROR.message)
                        finish()
                    }
                    else -> logStateChange(newState, 3)
                }
            }
            1 -> {
                if (newState == 0) throw NullPointerException()
                when (newState - 1) {
                    // transition(3) is accepted: state becomes 3, and start() sends startAd and
                    // arms its timeout.
                    2 -> {
                        logStateChange(newState, 1)
                        state = 3
                        start()
                    }
                    // adStarted arrived before transition(3) requested a start.
                    3 -> {
                        logStateChange(newState, 2)
                        failListener?.onStartedError(ErrorMessage.VPAID_AUTO_START_ERROR.message)
                        finish()
                    }
                    else -> logStateChange(newState, 3)
                }
            }
            2 -> {
                if (newState == 0) throw NullPointerException()
                // Looks newState up in STATE_MAP. transition(4) reads STATE_MAP[3], which is 2, so
                // adStarted is accepted, state becomes 4 and polling begins. transition(5) reads 4
                // and is only ignored.
                when (StateMapping.STATE_MAP[newState - 1]) {
                    2 -> {
                        logStateChange(newState, 1)
                        state = 4
                        pollHandler.post(pollTask)
                    }
                    else -> logStateChange(newState, 3)
                }
            }
            3 -> {
                if (newState == 0) throw NullPointerException()
                // With the ad started, transition(3) is a second start request and is rejected.
                // transition(5) from adStopped is accepted: state becomes 5 and polling stops.
                when (newState - 1) {
                    2 -> {
                        logStateChange(newState, 2)
                        failListener?.onStartedError(ErrorMessage.CANNOT_STARTED_STARTED_VPAID.message)
                        finish()
                    }
                    4 -> {
                        logStateChange(newState, 1)
                        state = 5
                        pollHandler.removeCallbacks(pollTask)
                    }
                    else -> logStateChange(newState, 3)
                }
            }
            4 -> {
                if (newState == 0) throw NullPointerException()
                // Only transition(3), where STATE_MAP[2] is 3, is rejected here; every other event
                // after the stop is ignored.
                when (StateMapping.STATE_MAP[newState - 1]) {
                    3 -> {
                        logStateChange(newState, 2)
                        failListener?.onStartedError(ErrorMessage.CANNOT_SHOW_STOPPED_VAPID.message)
                        finish()
                    }
                    else -> logStateChange(newState, 3)
                }
            }
        }
    }

    /**
     * logKind picks both the log level and the label. Callers log before reassigning state, so the
     * message shows the old and requested state names.
     */
    fun logStateChange(newState: Int, logKind: Int) {
        BMALog.log(
            tagOf(logKind),
            "BMAS:VPAID_STATE",
            labelOf(logKind) + " " + nameOf(state) + " -> " + nameOf(newState)
        )
    }

    // logKind 1, 2 and 3 are ACCEPTED, REJECTED and IGNORED.
    private fun tagOf(logKind: Int): Int = StateLogTags.toLogLevel(TransitionResult.entries[logKind - 1])

    private fun labelOf(logKind: Int): String = StateLogTags.toText(TransitionResult.entries[logKind - 1])

    /**
     * The index must fall in 0..4, the range of the five STATE_NAMES entries.
     */
    private fun nameOf(state: Int): String = STATE_NAMES[StateConverter.toIndex(state)]

    /**
     * The result arrives asynchronously through evaluateJavascript; onDurationResult decides
     * whether the callback fires.
     */
    fun requestDuration(callback: DurationCallback) {
        Handler(Looper.getMainLooper()).post { sendDurationQuery(this, callback) }
    }

    fun requestCanSkip(callback: CanSkipCallback) {
        Handler(Looper.getMainLooper()).post { sendCanSkipQuery(this, callback) }
    }

    fun pause() {
        Handler(Looper.getMainLooper()).post { sendPause(this) }
    }

    fun stop() {
        Handler(Looper.getMainLooper()).post { sendStop(this) }
    }

    fun setAdVolume(volume: Int) {
        Handler(Looper.getMainLooper()).post { sendVolume(this, volume) }
    }

    fun setVpaidEventListener(listener: VpaidJsInterface.VpaidEventListener) {
        eventListener = listener
    }

    fun setVpaidFailListener(listener: VpaidFailListener) {
        failListener = listener
    }

    /**
     * Runs once: it clears eventListener, cancels the start timeout, asks the page to stop, then
     * removes and destroys the view.
     */
    fun finish() {
        if (!destroyed) {
            destroyed = true
            // A finished ad reports nothing more, so the AdStopped that stopAd() brings back does
            // not reach the presenter a second time.
            eventListener = null
            timeoutHandler.removeCallbacks(startTimeoutTask)
            // stop() posts stopAd before removeAndDestroy is posted to the same main looper, so
            // the page receives stopAd before the WebView is destroyed.
            stop()
            Handler(Looper.getMainLooper()).post { removeAndDestroy(this) }
        }
    }

    private inner class PageFinishedClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            BMALog.d("BMAS:WEB_VIEW", "onPageFinished, $url")
            // Only the bundled page's own URL triggers loadVpaid, so other finished loads do not
            // load the creative again.
            if (url == baseUrl) {
                loadUrl("javascript:loadVpaid(\"${vpaidData.vpaidUrl}\");")
            }
        }
    }

    private inner class RemainingTimePoller(private val owner: VpaidPlayer) : Runnable {
        override fun run() {
            // When state is not 4, the poller neither queries nor reposts itself, which ends the
            // polling loop.
            if (owner.state == 4) {
                owner.evaluateJavascript("vpaidAd.getAdRemainingTime();") { v ->
                    onRemainingTime(owner, v)
                }
            }
        }

        private fun onRemainingTime(player: VpaidPlayer, raw: String?) {
            // Elapsed time is total minus remaining. With durationMs 30000 and a reply of 12.5,
            // remainingMs is 12500 and timeListener gets 17500. A null durationMs or a non-numeric
            // reply reports nothing.
            player.durationMs?.let { total ->
                raw?.toFloatOrNull()?.let { remainingSeconds ->
                    val remainingMs = (remainingSeconds * 1000).toInt()
                    player.timeListener(total - remainingMs)
                }
            }
            // Reposts after every reply, whether or not a time was reported, so polling continues
            // while state stays 4. removeCallbacks in adError and transition(5) drop a pending
            // run.
            player.pollHandler.postDelayed(this, 200)
        }
    }

    /**
     * Default for timeListener, so it is never null.
     */
    internal object NoOpIntCallback : (Int) -> Unit {
        override fun invoke(dummy: Int) {}
    }

    private object StateMapping {
        /**
         * The array size comes from StateConverter.newIndexArray(5), and only the first five
         * entries are filled, covering lookups for newState 1 through 5.
         */
        val STATE_MAP = IntArray(StateConverter.newIndexArray(5).size).apply {
            this[0] = 5; this[1] = 1; this[2] = 3; this[3] = 2; this[4] = 4
        }
    }

    /**
     * Runs pollTask, which transition(4) starts, which reposts itself, and which adError and
     * transition(5) cancel.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollTask = RemainingTimePoller(this)

    companion object {
        // Indexed through StateConverter.toIndex in nameOf; the adError threshold of 2 corresponds
        // to STARTING.
        private val STATE_NAMES = arrayOf("CREATED", "LOADED", "STARTING", "STARTED", "STOPPED")

        private fun onDurationResult(player: VpaidPlayer, callback: DurationCallback, raw: String?) {
            // A reply of 30.5 gives 30500, which is stored in durationMs and passed to the
            // callback. Null or non-numeric replies never call the callback.
            raw?.toFloatOrNull()?.let { seconds ->
                val ms = (seconds * 1000).toInt()
                player.durationMs = ms
                callback(ms)
            }
        }

        private fun sendDurationQuery(player: VpaidPlayer, callback: DurationCallback) {
            player.evaluateJavascript("vpaidAd.getAdDuration();") { v ->
                onDurationResult(player, callback, v)
            }
        }

        private fun sendCanSkipQuery(player: VpaidPlayer, callback: CanSkipCallback) {
            player.evaluateJavascript("canSkip();") { v ->
                onCanSkipResult(callback, v)
            }
        }

        private fun onCanSkipResult(callback: CanSkipCallback, raw: String?) {
            // Only the exact reply true counts; null, false or anything else gives false.
            callback(raw == "true")
        }

        private fun sendPause(player: VpaidPlayer) {
            player.loadUrl("javascript:pauseAd();")
        }

        private fun sendResume(player: VpaidPlayer) {
            player.loadUrl("javascript:resumeAd();")
        }

        private fun sendSkip(player: VpaidPlayer) {
            player.loadUrl("javascript:skipAd();")
        }

        private fun sendStart(player: VpaidPlayer) {
            player.loadUrl("javascript:startAd();")
            // Arms the start timeout right after startAd is sent, so adStarted must arrive within
            // 2000 ms.
            player.timeoutHandler.postDelayed(player.startTimeoutTask, 2000L)
        }

        private fun sendStop(player: VpaidPlayer) {
            player.loadUrl("javascript:stopAd();")
        }

        private fun sendVolume(player: VpaidPlayer, volume: Int) {
            player.loadUrl("javascript:setAdVolume($volume);")
        }

        private fun removeAndDestroy(player: VpaidPlayer) {
            (player.parent as ViewGroup?)?.removeView(player)
            player.removeJavascriptInterface("VpaidJsInterface")
            player.destroy()
        }
    }
}
