package com.eltetor.mobileadssdk.adviews

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.internal.AdCache
import com.eltetor.mobileadssdk.internal.AdCloseTask
import com.eltetor.mobileadssdk.internal.AdStateListener
import com.eltetor.mobileadssdk.internal.AdViewController
import com.eltetor.mobileadssdk.internal.CloseButtonView
import com.eltetor.mobileadssdk.internal.CompanionAdView
import com.eltetor.mobileadssdk.internal.ErrorMessage
import com.eltetor.mobileadssdk.internal.EventBus
import com.eltetor.mobileadssdk.internal.IconView
import com.eltetor.mobileadssdk.internal.MuteButton
import com.eltetor.mobileadssdk.internal.MuteToggleAction
import com.eltetor.mobileadssdk.internal.StartTrackerAction
import com.eltetor.mobileadssdk.internal.VideoAdPresenter
import com.eltetor.mobileadssdk.internal.VideoAdView
import com.eltetor.mobileadssdk.internal.VpaidAdView
import kotlin.math.ceil

/**
 * Shows a cached ad full screen: the native video or the VPAID creative, with the mute and close
 * buttons, the icon and the companion end card. The ad is taken from AdCache by the AD_IDENTIFIER
 * and UNIT_ID extras; a missing one or a missing ad fails the show and finishes the activity.
 */
internal class FullscreenAdActivity : Activity(), AdStateListener {
    private lateinit var layout: RelativeLayout
    private lateinit var presenter: VideoAdPresenter
    private lateinit var controller: AdViewController
    private var muteButton: MuteButton? = null
    private var closeButton: CloseButtonView? = null
    private var companionView: CompanionAdView? = null
    private var iconView: IconView? = null

    /**
     * Set once the layout is built; resume, pause and the first start wait for it.
     */
    private var startAction: StartTrackerAction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.hasExtra("AD_IDENTIFIER")) {
            BMALog.e("BMAS", ErrorMessage.AD_IDENTIFIER_EXTRA_MISSING.message)
            finish()
            return
        }
        val adIdentifier = intent.getIntExtra("AD_IDENTIFIER", -1)
        val unitId = intent.getStringExtra("UNIT_ID")
        val ad = unitId?.let { AdCache.popAd(it, adIdentifier) }
        if (ad == null) {
            val error = if (unitId == null) ErrorMessage.UNIT_ID_EXTRA_MISSING else ErrorMessage.COULD_NOT_GET_AD_DATA
            EventBus.emit(adIdentifier, EventBus.Event.EventType.AD_SHOW_FAILED, error.message, Log.ERROR)
            finish()
            return
        }

        layout = RelativeLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(layout)

        val vpaidPlayer = ad.vpaidCreative?.player
        controller = AdViewController(this, this)
        presenter = if (vpaidPlayer != null) {
            VpaidAdView(this, this).also { controller.vpaidAdView = it }
        } else {
            VideoAdView(this, this).also { controller.videoAdView = it }
        }
        presenter.closeListener = controller
        presenter.rewardListener = controller
        presenter.progressListener = controller
        presenter.bindAdData(ad)
        // Built once and kept: each call adds another error listener to the view.
        companionView = presenter.createCompanionView()

        try {
            val playerView = vpaidPlayer?.also { (it.parent as ViewGroup?)?.removeView(it) }
                ?: ad.mediaFileUrl?.let { (presenter as VideoAdView).createPlayerView() }
                // Neither media nor VPAID: bindAdData has failed the show, and its close finishes
                // this activity.
                ?: return
            layout.addView(playerView)
            muteButton = MuteButton(this, MuteToggleAction(controller)).also { layout.addView(it) }
            closeButton = CloseButtonView(this, AdCloseTask(controller)).also { layout.addView(it) }
            startAction = StartTrackerAction(presenter)
        } catch (e: Exception) {
            controller.onShowFailed("${e.javaClass.canonicalName}: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        startAction?.let { start ->
            presenter.resume()
            start()
        }
    }

    /**
     * Leaving because the ad has closed is no pause of the ad.
     */
    override fun onPause() {
        super.onPause()
        if (startAction != null && !isFinishing) presenter.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::presenter.isInitialized) presenter.release()
    }

    override fun onComplete() {
        finish()
    }

    /**
     * Counts down the whole seconds left until closeDelay, e.g. 5000 at 1200 shows "4", until the
     * close button is enabled.
     */
    override fun onStateChanged(position: Int, closeDelay: Int) {
        closeButton?.takeIf { !it.closeEnabled }?.let {
            val seconds = ceil((closeDelay - position) / 1000.0).toInt()
            it.label.text = if (seconds > 0) seconds.toString() else ""
        }
    }

    override fun onRelease() {
        closeButton?.apply {
            closeEnabled = true
            label.visibility = View.GONE
            closeIcon.visibility = View.VISIBLE
        }
    }

    override fun present(adView: IconView) {
        iconView = adView
        addBelowButtons(adView)
    }

    /**
     * Removes the icon; only the icon's dismissal calls this.
     */
    override fun close() {
        iconView?.let { layout.removeView(it) }
    }

    override fun showEndCard() {
        companionView?.let { addBelowButtons(it) }
    }

    /**
     * Adds the view once, over the player and under the mute and close buttons.
     */
    private fun addBelowButtons(view: View) {
        if (view.parent == null) layout.addView(view, layout.indexOfChild(muteButton))
    }
}
