/*
 * Base controller for playing one VAST ad. It keeps the parsed ad data and the playback flags, and
 * turns player actions into VAST tracker requests, EventBus events keyed by adId, and OMID session
 * calls. It also builds the companion view, whose clicks and load errors feed back into the
 * clicked and companionFailed flags. adData must be assigned before any method that calls
 * requireAdData. closeListener and rewardListener are called last, from close and onComplete.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_CLICKED
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_CLOSED
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_IMPRESSION
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_SHOW_FAILED
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_USER_REWARDED
import com.eltetor.mobileadssdk.internal.EventBus.Event.EventType.AD_VIDEO_COMPLETED

internal abstract class AdController internal constructor(
    val view: AdStateListener,
    val context: Context
) {

    /**
     * Stays unassigned until a subclass or caller sets it; every tracking method reads it through
     * requireAdData.
     */
    internal lateinit var adData: VastAd
    var vastCreative: VastCreative? = null
    var icon: Icon? = null
    var vpaidPlayer: VpaidPlayer? = null
    var omSessionHandler: OmAdSessionHandler? = null
    /**
     * Current playhead passed to pause, mute, skip, close, error and impression trackers; it may
     * stay null.
     */
    var position: Int? = null

    /**
     * lateinit, so release checks isInitialized before unregistering it.
     */
    lateinit var settingsContentObserver: VolumeObserver

    var ready = false
    var clicked = false
    /**
     * Set to true by the companion view's error listener; once true, onComplete neither shows the
     * end card nor sends creative-view trackers.
     */
    var companionFailed = false
        protected set
    var completed = false
    var paused = false
    /**
     * Set by skip even after completion, so it records the skip request rather than a tracked
     * skip.
     */
    var skipped = false
        protected set

    /**
     * Key for every EventBus.emit from this controller; it stays -1 until something assigns it.
     */
    var adId = -1
    /**
     * Used as the playhead for complete trackers, so it stays -1 in those requests if never
     * assigned.
     */
    var duration = -1

    /**
     * Built with this controller during construction; when it receives AD_SHOW_FAILED it calls
     * close, and release removes it from EventBus.
     */
    val eventListener: AdEventListener = AdEventListener(this)
    
    internal interface CloseListener {
        fun onClose()
    }

    internal interface RewardListener {
        fun onReward()
    }

    internal var closeListener: CloseListener? = null
    internal var rewardListener: RewardListener? = null

    /**
     * Throws UninitializedPropertyAccessException while adData is still unassigned.
     */
    fun requireAdData(): VastAd = adData

    /**
     * Emitted at error level; if eventListener receives this event, close runs and the close
     * trackers and AD_CLOSED follow.
     */
    fun onAdFailed(message: String?) {
        EventBus.emit(adId, AD_SHOW_FAILED, message, Log.ERROR)
    }

    /**
     * Steps run in this order: complete trackers, then the completed and rewarded events, then
     * the companion, then the reward listener last.
     */
    open fun onComplete() {
        val vastAdData = requireAdData()

        // Complete trackers report duration, not position, as the playhead, so a finished ad
        // reports its full length.
        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = vastAdData.completeTrackers,
            adData = vastAdData,
            playhead = duration
        )

        EventBus.emit(adId, AD_VIDEO_COMPLETED)
        // The rewarded event follows completion here with no format check.
        EventBus.emit(adId, AD_USER_REWARDED)

        // The end card is shown only when a creative exists and no companion error has occurred.
        vastCreative?.takeIf { !companionFailed }?.let { creative ->
            Handler(Looper.getMainLooper()).post { view.showEndCard() }
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = creative.creativeViewTrackers,
                adData = creative.parentAdData
            )
        }

        rewardListener?.onReward()
    }

    open fun pause() {
        paused = true
        // paused is set before the trackers are sent, so the flag holds even if sending fails.
        val adData = requireAdData()
        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = adData.pauseTrackers,
            adData = adData,
            playhead = position
        )
    }

    open fun mute() {
        val adData = requireAdData()
        // The muted state is stored on the shared VastAd, so anything reading that ad sees the
        // change.
        adData.muted = true

        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = adData.muteTrackers,
            adData = adData,
            playhead = position
        )
    }

    open fun unmute() {
        val adData = requireAdData()
        adData.muted = false

        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = adData.unmuteTrackers,
            adData = adData,
            playhead = position
        )
    }

    /**
     * Skip trackers are sent only while the video has not completed.
     */
    open fun skip() {
        // Set before the completed check, so a skip after completion sets the flag but sends no
        // skip trackers.
        skipped = true
        if (!completed) {
            val adData = requireAdData()
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = adData.skipTrackers,
                adData = adData,
                playhead = position
            )
        }
    }

    open fun close() {
        val vastAdData = requireAdData()

        // Close trackers are sent before the OMID session is finished and before any listener
        // runs.
        VastTrackingEvent.Sender.sendVastEvents(vastAdData.closeTrackers, vastAdData, position)

        // OMID errors are logged rather than thrown, so AD_CLOSED and closeListener still run.
        // Setting adSession to null means a later release finds no session to finish again.
        try {
            omSessionHandler?.let { handler ->
                handler.adSession?.let { session ->
                    BMALog.d("BMAS:OMID", "finish")
                    session.finish()
                }
                handler.adSession = null
            }
        } catch (e: Exception) {
            ErrorLogger.log(e, "BMAS:OMID", e)
        }

        EventBus.emit(adId, AD_CLOSED)
        // Called after AD_CLOSED has been emitted.
        closeListener?.onClose()
    }
    
    /**
     * Removes this controller's listener from every EventBus entry and drops entries left empty,
     * holding the EventBus.listeners lock while iterating. Then it unregisters
     * settingsContentObserver when it was assigned, and finishes the VPAID player.
     */
    internal open fun release() {
        val listeners = EventBus.listeners
        synchronized(listeners) {
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val i = entry.value.iterator()
                while (i.hasNext()) {
                    // An element whose get() returns null does not match, so it stays, and its
                    // entry is not removed as empty.
                    when (i.next().get()) {
                        eventListener -> i.remove()
                        else -> {}
                    }
                }
                if (entry.value.isEmpty()) iterator.remove()
            }
        }

        if (::settingsContentObserver.isInitialized)
            context.contentResolver.unregisterContentObserver(settingsContentObserver)
        vpaidPlayer?.finish()

        try {
            // After close has run, adSession is already null and this block only clears it again.
            omSessionHandler?.let { handler ->
                handler.adSession?.let { session ->
                    BMALog.d("BMAS:OMID", "finish")
                    session.finish()
                }
                handler.adSession = null
            }
        } catch (e: Exception) {
            ErrorLogger.log(e, "BMAS:OMID", e)
        }
    }

    /**
     * Order: impression trackers, then the OMID impression, then AD_IMPRESSION. An OMID failure is
     * logged and does not stop the event.
     */
    fun impression() {
        val vastAdData = requireAdData()
        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = vastAdData.impressionTrackers,
            adData = vastAdData,
            playhead = position
        )

        try {
            omSessionHandler?.let { handler ->
                handler.adEvents?.let { event ->
                    BMALog.d("BMAS:OMID", "impressionOccurred")
                    event.impressionOccurred()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e, "BMAS:OMID", e)
        }

        EventBus.emit(adId, AD_IMPRESSION)
    }

    internal fun openClickUrl(url: String?) {
        // A null or empty URL is logged and no tab is opened.
        if (url.isNullOrEmpty()) {
            BMALog.e("BMAS", ErrorMessage.CLICK_URL_IS_EMPTY.format(url))
            return
        }
        // Opens the URL in a Custom Tab, using the controller's context.
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    fun createCompanionView(): CompanionAdView? {
        // Returns null when there is no creative, or when the creative has no resource to render.
        val creative = vastCreative ?: return null
        val asset = creative.vastResource ?: return null

        fun clickListener(url: String?, point: Point?) {
            // Only the first click counts: it sets clicked, sends click trackers, emits AD_CLICKED
            // and opens the URL. Later clicks do nothing.
            if (!clicked) {
                clicked = true
                vastCreative?.let { creativeInstance ->
                    VastTrackingEvent.Sender.sendVastEvents(
                        trackingEvents = creativeInstance.clickTrackers,
                        adData = creativeInstance.parentAdData,
                        mousePosition = point
                    )
                }
                EventBus.emit(adId, AD_CLICKED)
                // Falls back to the creative's sourceUrl when the view supplies no URL.
                openClickUrl(url ?: vastCreative?.sourceUrl)
            }
        }

        // Reuses the view cached on the resource, so repeated calls return the same view instance.
        val view = asset.view as CompanionAdView?
            ?: CompanionAdView(context, asset, PointClickAdapter(::clickListener)).also {
                asset.view = it
            }

        // Adds a listener on every call, including when the cached view is reused.
        view.errorListeners.add { error ->
            val vastAdData = requireAdData()
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = vastAdData.errorTrackers,
                adData = vastAdData,
                playhead = position,
                error = ErrorCode.UNABLE_TO_FETCH_COMPANION
            )

            // Set after the error trackers are sent, so a later onComplete skips the end card.
            companionFailed = true
            BMALog.w("BMAS", error)
        }

        return view
    }
}
