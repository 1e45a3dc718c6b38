/*
 * Drives a VAST video ad's lifecycle on top of AdController. bindAdData picks a companion
 * creative, registers the event listener and a volume observer, and opens an OMID session when the
 * ad carries verifications. The playback callbacks (onStart, the quartiles, onComplete, pause,
 * resume, skip, mute and unmute) send VAST tracking URLs and mirror each event to the OMID
 * verifier, logging OMID exceptions instead of throwing them. onProgress shows and later dismisses
 * the icon by posting work to the main looper. bindAdData has to run before the other callbacks,
 * since they read the adData and observer it sets.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.Ad.AdFormat
import com.eltetor.mobileadssdk.internal.EventBus.Event
import com.eltetor.mobileadssdk.internal.ProgressTracker.ProgressEventUtils

internal abstract class VideoAdPresenter(
    view: AdStateListener,
    context: Context,
) : AdController(view, context) {
    internal interface ProgressListener {
        fun onProgress(position: Int)
    }

    /**
     * The view passed to the constructor, used by the companion helpers to present and close the
     * icon.
     */
    protected val adView: AdPresenter = view
    /**
     * Set once the icon has first been shown; after that onProgress only checks whether to dismiss
     * it.
     */
    private var iconShown = false
    internal var progressListener: ProgressListener? = null
    protected var omidSession: OmidAdSession? = null
    private var muted = false
    protected var videoStarted = false
    /**
     * Guards emitOpened so AD_OPENED is emitted at most once for this presenter.
     */
    protected var adOpenedSent = false
    internal var started = false

    internal abstract fun startPlayback()

    internal open fun bindAdData(adData: VastAd) {
        this.adId = adData.adIdentifier

        // Keeps the companion with the largest computeScale; a tie keeps the earlier one, because
        // only a strictly greater scale replaces it. Interstitial and rewarded ads pass the screen
        // height and width, other formats pass -1 for both. With no companions the result is null.
        val selectedOne = adData.companionAds.fold<VastCreative, VastCreative?>(null) { selected, creative ->
            if (selected == null ||
                creative.computeScale(
                    if (adData.adFormat == AdFormat.INTERSTITIAL || adData.adFormat == AdFormat.REWARDED) ScreenSize.currentHeight else -1,
                    if (adData.adFormat == AdFormat.INTERSTITIAL || adData.adFormat == AdFormat.REWARDED) ScreenSize.currentWidth else -1
                ) > selected.computeScale(
                    if (adData.adFormat == AdFormat.INTERSTITIAL || adData.adFormat == AdFormat.REWARDED) ScreenSize.currentHeight else -1,
                    if (adData.adFormat == AdFormat.INTERSTITIAL || adData.adFormat == AdFormat.REWARDED) ScreenSize.currentWidth else -1
                )
            ) {
                creative
            } else {
                selected
            }
        }

        vastCreative = selectedOne
        icon = adData.icon
        vpaidPlayer = adData.vpaidCreative?.player
        this.adData = adData

        // Adds eventListener only if no EventBus entry already refers to this exact instance,
        // so binding again does not add a duplicate.
        // It is added first, so a failure reported below reaches it.
        if (
            !synchronized(EventBus.listeners) {
                EventBus.listeners.any { entry ->
                    entry.value.any { it.get() === eventListener }
                }
            }
        ) {
            EventBus.addListener(eventListener, adId)
        }

        // With neither a media URL nor a VPAID player, an error is reported and no volume
        // observer is registered.
        if (adData.mediaFileUrl == null && vpaidPlayer == null)
            onAdFailed(ErrorMessage.MEDIA_URL_AND_VPAID_MISSING.message)
        else {
            // The observer's handler uses the main looper, so volume changes are delivered there.
            // MuteListener is called once with the current mute state, so the presenter matches
            // the device volume before any change arrives.
            val volumeChangeObserver = VolumeObserver(Handler(Looper.getMainLooper()))
            this.settingsContentObserver = volumeChangeObserver
            val muteListener = MuteListener(this)
            volumeChangeObserver.volumeListener = muteListener
            muteListener.invoke(volumeChangeObserver.isMuted)
            // notifyForDescendants is true, so a change to any setting under Settings.System
            // reaches the observer, not only one key.
            context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                volumeChangeObserver
            )
        }

        // Only an ad with verifications gets an OMID session. Every OMID call below is skipped
        // without one.
        if (adData.adVerifications.any()) {
            omidSession = OmidAdSession(adData)
            // The same session is also handed to the base class as omSessionHandler.
            omSessionHandler = omidSession
        }
    }

    /**
     * Final, so subclasses keep this order: base completion first, then the OMID complete event,
     * then a last onProgress call with the current position, or with the full duration when the
     * position is null, so that the icon dismissal check still runs at the end.
     */
    final override fun onComplete() {
        super.onComplete()
        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "complete")
                    OmAssert.check(omidVerifier.session)
                    omidVerifier.session.events.send("complete")
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
        onProgress(position ?: duration)
    }

    override fun mute() {
        super.mute()
        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "volumeChange isMuted: true")
                    // Muting is reported to OMID as volume 0.0 and unmuting as 1.0; no levels in
                    // between are sent.
                    omidVerifier.volumeChange(0.0f)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    override fun skip() {
        super.skip()
        // Once the ad has completed, a skip sends no OMID skipped event.
        if (completed) return
        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "skipped")
                    OmAssert.check(omidVerifier.session)
                    omidVerifier.session.events.send("skipped")
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    override fun unmute() {
        super.unmute()
        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "volumeChange isMuted: false")
                    omidVerifier.volumeChange(1.0f)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    override fun pause() {
        // Pause trackers and the OMID pause event are sent only before completion; the playhead
        // passed to the trackers is the duration value, not the current position.
        if (!completed) {
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = adData.pauseTrackers,
                adData = adData,
                playhead = duration
            )
        }

        if (!completed) {
            omidSession?.let {
                try {
                    val omidVerifier = it.omidVerifier
                    if (omidVerifier != null) {
                        BMALog.d("BMAS:OMID", "pause")
                        OmAssert.check(omidVerifier.session)
                        omidVerifier.session.events.send("pause")
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e, "BMAS:OMID", e)
                }
            }
        }
    }

    internal open fun resume() {
        paused = false

        // Compares the device mute state with the observer's cached value and calls the listener
        // only when they differ, so a change made while paused is applied once on resume.
        val observer = settingsContentObserver
        val isMuted = VolumeObserver.isVolumeMuted()
        if (observer.isMuted != isMuted) {
            observer.isMuted = isMuted
            observer.volumeListener?.invoke(isMuted)
        }

        // Resume also emits AD_OPENED if it has not been sent yet.
        emitOpened()

        // As with pause, resume trackers and the OMID resume event are skipped after completion.
        if (!completed) {
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = adData.resumeTrackers,
                adData = adData,
                playhead = duration
            )
        }

        if(!completed) {
            omidSession?.let {
                try {
                    val omidVerifier = it.omidVerifier
                    if (omidVerifier != null) {
                        BMALog.d("BMAS:OMID", "resume")
                        OmAssert.check(omidVerifier.session)
                        omidVerifier.session.events.send("resume")
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e, "BMAS:OMID", e)
                }
            }
        }
    }

    protected fun emitOpened() {
        if (!adOpenedSent) {
            adOpenedSent = true
            EventBus.emit(adId, Event.EventType.AD_OPENED)
        }
    }

    /**
     * Only trackers whose fraction is exactly 0.25 fire here; onMidpoint and onThirdQuartile
     * filter for 0.5 and 0.75 in the same way, passing the duration as the playhead.
     */
    internal fun onFirstQuartile() {
        val assetDuration = duration
        ProgressEventUtils.fireProgressEvents(
            sortedProgressTrackers = adData.percentProgressTrackers.filter { it.fraction == 0.25f },
            vastAdData = adData,
            playhead = assetDuration
        )

        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "firstQuartile")
                    OmAssert.check(omidVerifier.session)
                    omidVerifier.session.events.send("firstQuartile")
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    internal fun onMidpoint() {
        val assetDuration = duration
        ProgressEventUtils.fireProgressEvents(
            sortedProgressTrackers = adData.percentProgressTrackers.filter { it.fraction == 0.5f },
            vastAdData = adData,
            playhead = assetDuration
        )

        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "midpoint")
                    OmAssert.check(omidVerifier.session)
                    omidVerifier.session.events.send("midpoint")
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    /**
     * Marks the video as started, then fires only the time-based trackers with offset 0, using
     * playhead 0.
     */
    internal fun onStart() {
        videoStarted = true
        VastTrackingEvent.Sender.sendTrackingEvents(
            trackingEvents = adData.timeProgressTrackers.filter { it.offset == 0 },
            universalAdId = adData.creativeId,
            adServingId = adData.adId,
            playhead = 0,
            assetUri = adData.mediaFileUrl,
            isInterstitial = adData.adFormat == AdFormat.INTERSTITIAL,
            isInterstitialOrRewarded = adData.adFormat == AdFormat.INTERSTITIAL || adData.adFormat == AdFormat.REWARDED
        )

        omidSession?.let {
            // The position is divided by 1000 for OMID, so 2500 becomes 2.5. The volume is 1.0
            // unless the ad data is muted, in which case it is 0.0.
            val position = position ?: 0
            val flag = !adData.muted

            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "start")
                    omidVerifier.start(
                        position.toFloat() / 1000.0f,
                        if (flag) 1.0f else 0.0f
                    )
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }

        // AD_VIDEO_STARTED is emitted whether or not an OMID session exists.
        EventBus.emit(adId, Event.EventType.AD_VIDEO_STARTED)
    }

    internal fun onThirdQuartile() {
        val assetDuration = duration
        ProgressEventUtils.fireProgressEvents(
            sortedProgressTrackers = adData.percentProgressTrackers.filter { it.fraction == 0.75f },
            vastAdData = adData,
            playhead = assetDuration
        )

        omidSession?.let {
            try {
                val omidVerifier = it.omidVerifier
                if (omidVerifier != null) {
                    BMALog.d("BMAS:OMID", "thirdQuartile")
                    OmAssert.check(omidVerifier.session)
                    omidVerifier.session.events.send("thirdQuartile")
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }
    }

    /**
     * The icon shows from its offset for its duration, where -1 means it is never dismissed
     * here. For example, offset 5000 and duration 10000 show the icon at
     * 5000 and dismiss it from 15000.
     */
    internal fun onProgress(position: Int) {
        val iconData = adData.icon ?: return

        // Before the icon is shown, nothing happens until the position reaches its offset. At or
        // past the offset, the icon is posted to the main thread and its view trackers are sent,
        // once.
        if (!iconShown) {
            if (position < iconData.offset)
                return

            iconShown = true
            Handler(Looper.getMainLooper()).post { showIcon(this, iconData) }
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = iconData.viewTrackers,
                adData = iconData.parentVastAdData
            )
        } else {
            val offset = iconData.offset
            val duration = iconData.duration

            // Dismissal is posted on every call at or past offset plus duration, so later progress
            // calls post it again.
            if (duration != -1 && position >= offset + duration) {
                Handler(Looper.getMainLooper()).post { dismissAd(this) }
            }
        }
    }

    companion object {
        /**
         * Closes the presenter's view, which removes the icon.
         */
        private fun dismissAd(presenter: VideoAdPresenter) = presenter.adView.close()

        private fun showIcon(presenter: VideoAdPresenter, iconData: Icon) {
            val adView = presenter.adView
            val resource = iconData.vastResource
            val context = presenter.context
            val clickListener = TapPointHandler(presenter)
            // Reuses the view cached on the resource when there is one, so showing the icon again
            // does not build a second IconView. Otherwise a new IconView is created and stored on
            // the resource.
            val view = resource.view as IconView? ?: IconView(
                context = context,
                iconResource = resource,
                clickListener = ClickCallbackAdapter(clickListener)
            ).also { resource.view = it }

            adView.present(view)
        }
    }
}
