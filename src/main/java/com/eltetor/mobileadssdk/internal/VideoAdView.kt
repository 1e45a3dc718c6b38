/*
 * Shows a VAST linear video ad in a media3 PlayerView driven by a VideoPlayer, using the click,
 * pause, completion, position and duration state kept by VideoAdPresenter. createPlayerView builds
 * the view. It wires tap-to-click handling, registers the view with any OMID session, and creates
 * the player, whose error, ready, progress and end callbacks point back at this presenter.
 * onPlaybackProgress takes each playhead value and turns it into reward calls and time and percent
 * tracker sends. skip and release both tear down the player; skip then shows the end card when
 * vastCreative exists, and closes the ad otherwise.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.media3.ui.PlayerView
import com.eltetor.mobileadssdk.common.BMALog

internal class VideoAdView(adView: AdStateListener, internal val ctx: Context) : VideoAdPresenter(adView, ctx) {

    private var player: VideoPlayer? = null

    internal var firstQuartileSent = false
    internal var midpointSent = false
    internal var thirdQuartileSent = false

    fun createPlayerView(): View = PlayerView(ctx).apply {
        useController = false

        val tapClickDetector = GestureDetectorFactory.createTapDetector(context) { touchPoint ->
            if (!clicked) {
                clicked = true
                val clickThroughUrl = adData.clickThroughUrl
                VastTrackingEvent.Sender.sendVastEvents(
                    trackingEvents = adData.clickTrackers,
                    adData = adData,
                    playhead = position,
                    mousePosition = touchPoint
                )
                EventBus.emit(adId, EventBus.Event.EventType.AD_CLICKED)
                openClickUrl(clickThroughUrl)
                performClick()
            }
        }

        // The detector's result is returned as the listener's result, which tells the view whether
        // the touch was handled.
        setOnTouchListener { _, event ->
            tapClickDetector.onTouchEvent(event)
        }
        layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        // Each OMID call has its own try, so a failing registerAdView still lets start and loaded
        // run, in that order.
        omidSession?.let { session ->
            try {
                session.adSession?.let {
                    BMALog.d("BMAS:OMID", "registerAdView")
                    it.registerAdView(this)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
            try {
                session.adSession?.let {
                    BMALog.d("BMAS:OMID", "start")
                    it.start()
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
            // Interstitials are reported to OMID as auto-play; every other format is reported as
            // not auto-play.
            val isAutoPlay = adData.adFormat == Ad.AdFormat.INTERSTITIAL
            try {
                session.adEvents?.let {
                    BMALog.d("BMAS:OMID", "loaded")
                    it.loaded(
                        VastProperties.createVastPropertiesForNonSkippableMedia(
                            isAutoPlay,
                            Position.STANDALONE
                        )
                    )
                }
            } catch (e: Exception) {
                ErrorLogger.log(e, "BMAS:OMID", e)
            }
        }

        // mediaFileUrl must be non-null here, or the `!!` throws.
        this@VideoAdView.player = VideoPlayer(
            playerView = this,
            videoUrl = adData.mediaFileUrl!!
        ).apply {
            onError = ErrorHandler(this@VideoAdView)
            onReady = ProgressDurationSetter(this@VideoAdView)
            onProgress = com.eltetor.mobileadssdk.internal.ProgressListener(this@VideoAdView)
            // The first end completes the ad: its trackers, events and reward.
            // Natural end of playback goes through skip, so it shows the end card or stops media
            // exactly as a user skip does.
            onEnded = {
                if (!completed) {
                    completed = true
                    onComplete()
                }
                skip()
            }
        }
    }

    override fun startPlayback() {
        // Does nothing if createPlayerView has not created a player yet.
        player?.playerInstance?.play()
    }

    override fun pause() {
        // Acts only once the video has started and is not already paused, so repeated pauses reach
        // super once.
        if (!paused && videoStarted) {
            paused = true
            super.pause()
            player?.playerInstance?.pause()
        }
    }

    override fun resume() {
        // AD_OPENED goes out on the first resume, before playback has started.
        emitOpened()
        // Mirrors pause: only a started video that is paused is resumed.
        if (paused && videoStarted) {
            paused = false
            super.resume()
            player?.playerInstance?.play()
        }
    }

    fun onPlaybackProgress(position: Int) {
        this.position = position
        onProgress(position)
        if (adData.adFormat == Ad.AdFormat.INTERSTITIAL) {
            // The reward call repeats on every progress update at or past 5000 ms, not just on the
            // first one.
            if (position >= 5000) {
                rewardListener?.onReward()
            }
        }
        progressListener?.onProgress(position)
        // A duration of -1 is treated as unknown, and no trackers are sent until it is set.
        if (this.duration != -1) {
            val currentAdData = adData
            val duration = this.duration
            if (position >= 0 && duration >= 0) {
                // Send the time and percentage trackers that have been reached but not yet tracked
                val reachedTime = TrackingEvent(position)
                VastTrackingEvent.Sender.sendVastEvents(
                    trackingEvents = currentAdData.timeProgressTrackers.filter {
                        // Example: at position 7300 ms, trackers with offsets 5000 and 10000 give
                        // only the 5000 one, and only if it has not been sent yet.
                        it.offset <= reachedTime.offset && !it.sent
                    },
                    adData = currentAdData,
                    playhead = position
                )
                // Example: position 7500 of duration 30000 gives 0.25, so any unsent tracker with
                // a fraction at or below 0.25 fires.
                val reachedFraction = ProgressTracker(position.toFloat() / duration)
                ProgressTracker.fireProgressEvents(
                    currentAdData.percentProgressTrackers.filter {
                        it.fraction.compareTo(reachedFraction.fraction) <= 0 && !it.sent
                    },
                    currentAdData,
                    position
                )
            }
        }
    }

    override fun skip() {
        super.skip()
        // The player is released before the end card or close, so playback and progress updates
        // stop first.
        releasePlayer()
        val card = vastCreative
        if (card != null) {
            // The end card is shown through a post to the main looper, so it appears after skip
            // returns.
            Handler(Looper.getMainLooper()).post {
                adView.showEndCard()
            }
            VastTrackingEvent.Sender.sendVastEvents(
                trackingEvents = card.creativeViewTrackers,
                adData = card.parentAdData
            )
        } else {
            close()
        }
    }

    override fun release() {
        super.release()
        releasePlayer()
    }

    private fun releasePlayer() {
        player?.apply {
            // Removing the progress runnable first keeps progress callbacks from running against a
            // released player.
            handler.removeCallbacks(progressRunnable)
            playerView.onPause()
            try {
                playerInstance?.apply {
                    // The position and media index are stored on the VideoPlayer before the player
                    // instance is released and cleared.
                    playbackPosition = currentPosition
                    currentWindow = currentMediaItemIndex
                    release()
                }
                playerInstance = null
            } catch (e: Exception) {
                handler.removeCallbacks(progressRunnable)
                // A failure during release goes to the player's onError after the progress
                // runnable is removed again.
                onError(e)
            }
        }
    }

    override fun unmute() {
        super.unmute()
        player?.apply {
            // Volume is set on both the player instance and the VideoPlayer's own volume field.
            playerInstance?.volume = 1f
            volume = 1f
        }
    }

    override fun mute() {
        super.mute()
        player?.apply {
            playerInstance?.volume = .0f
            volume = .0f
        }
    }

    override fun bindAdData(adData: VastAd) {
        super.bindAdData(adData)
        // A missing media URL is reported as an ad failure while the data is bound, before
        // createPlayerView would hit its `!!`.
        if (adData.mediaFileUrl == null) {
            onAdFailed(ErrorMessage.MEDIA_URL_MISSING.message)
        }
    }
}
