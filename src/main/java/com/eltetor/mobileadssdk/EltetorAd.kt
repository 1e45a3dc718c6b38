package com.eltetor.mobileadssdk

/**
 * A full screen ad of one ad unit.
 */
interface EltetorAd {
    /** True only while a loaded ad waits to be shown. */
    fun isAvailable(): Boolean

    fun loadAd()

    fun showAd()

    /**
     * Callbacks shared by every ad format, all called on the main thread with the ad unit id.
     */
    interface BaseAdListener {
        fun onAdLoaded(adUnitId: String)

        fun onAdLoadFailed(adUnitId: String, errorMessage: String?)

        fun onAdShowFailed(adUnitId: String, errorMessage: String?)

        fun onAdImpression(adUnitId: String)

        fun onAdClicked(adUnitId: String)

        fun onAdClosed(adUnitId: String)

        fun onAdOpened(adUnitId: String) {}

        fun onAdVideoStarted(adUnitId: String) {}

        fun onAdVideoCompleted(adUnitId: String) {}
    }
}
