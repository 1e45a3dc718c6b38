package com.eltetor.mobileadssdk

import android.content.Context
import com.eltetor.mobileadssdk.internal.Ad.AdFormat
import com.eltetor.mobileadssdk.internal.EltetorAdController

/**
 * A rewarded video ad. The context must be an Activity: showAd starts the ad's activity from it.
 */
class EltetorRewardedAd(adUnitId: String, context: Context) : EltetorAd {
    // Held strongly here, because EventBus and AdCache keep only weak references to it.
    private val controller = EltetorAdController(adUnitId, context, AdFormat.REWARDED)

    fun setAdListener(listener: AdListener?) {
        controller.listener = listener
    }

    override fun isAvailable(): Boolean = controller.isAvailable()

    override fun loadAd() = controller.loadAd()

    override fun showAd() = controller.showAd()

    interface AdListener : EltetorAd.BaseAdListener {
        fun onUserRewarded(adUnitId: String)
    }
}
