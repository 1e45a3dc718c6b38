/*
 * Passes AdController close and reward callbacks, and presenter progress, on to the
 * AdStateListener. Each call is posted to the main looper. A close becomes view.onComplete, a
 * reward becomes view.onRelease, and progress becomes onStateChanged with seconds and a duration
 * taken from whichever ad view is set.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

internal class AdViewController(
    private val view: AdStateListener,
    private val context: Context
) : AdController.CloseListener,
    AdController.RewardListener,
    VideoAdPresenter.ProgressListener {

    internal var videoAdView: VideoAdView? = null
    internal var vpaidAdView: VpaidAdView? = null

    override fun onClose() {
        Handler(Looper.getMainLooper()).post {
            view.onComplete()
        }
    }

    override fun onReward() {
        Handler(Looper.getMainLooper()).post {
            view.onRelease()
        }

    }

    override fun onProgress(seconds: Int) {
        // videoAdView is checked first; when both views are null, no update is sent.
        when {
            videoAdView != null -> {
                // The property is read again because it is a var and may have changed since the
                // null check.
                val v = videoAdView ?: return
                // Interstitials always report a fixed 5000 ms duration. Other formats report the
                // view's duration.
                val duration =
                    if (v.requireAdData().adFormat == Ad.AdFormat.INTERSTITIAL) {
                        5000
                    } else {
                        v.duration
                    }
                Handler(Looper.getMainLooper()).post {
                    view.onStateChanged(seconds, duration)
                }
            }

            vpaidAdView != null -> {
                val v = vpaidAdView ?: return
                val duration =
                    if (v.requireAdData().adFormat == Ad.AdFormat.INTERSTITIAL) {
                        5000
                    } else {
                        v.duration
                    }
                Handler(Looper.getMainLooper()).post {
                    view.onStateChanged(seconds, duration)
                }
            }
        }
    }

    internal fun onShowFailed(message: String?) {
        // Only the views that are set are notified, and onComplete is posted whether or not either
        // view exists.
        videoAdView?.onAdFailed(message)
        vpaidAdView?.onAdFailed(message)
        Handler(Looper.getMainLooper()).post {
            view.onComplete()
        }
    }

}
