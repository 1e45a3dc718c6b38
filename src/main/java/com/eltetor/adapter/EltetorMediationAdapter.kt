/*
 * Connects the Eltetor ads SDK to AppLovin MAX mediation for interstitial and rewarded ads. MAX
 * calls initialize with the app id, then a load method for each ad, then the matching show method.
 * Each load builds a fresh Eltetor ad, attaches a listener that turns each Eltetor callback into
 * the matching MAX listener call, and starts loading. The two nullable ad fields are the only
 * state that load, show and onDestroy share, so a show acts on whatever the latest load stored.
 */
package com.eltetor.adapter

import android.app.Activity
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.eltetor.mobileadssdk.EltetorInterstitialAd
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.EltetorRewardedAd
import com.eltetor.mobileadssdk.common.BMALog

/**
 * Bridges Eltetor interstitial and rewarded ads into MAX mediation. It holds at most one ad of
 * each kind at a time.
 */
class EltetorMediationAdapter(appLovinSdk: AppLovinSdk) :
    MediationAdapterBase(appLovinSdk), MaxInterstitialAdapter, MaxRewardedAdapter {
    /**
     * One tag shared by every log line in this class.
     */
    private val ADAPTER_LOG_TAG = "BMAS:ADPTR_APP_LOVIN"

    /**
     * Set by loadInterstitialAd and read by showInterstitialAd. It is null before the first load
     * and after onDestroy, and then a show does nothing.
     */
    private var interstitialAd: EltetorInterstitialAd? = null
    /**
     * Same lifecycle as interstitialAd, but driven by loadRewardedAd, showRewardedAd and
     * onDestroy.
     */
    private var rewardedAd: EltetorRewardedAd? = null

    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        BMALog.d(ADAPTER_LOG_TAG, "Initializing Eltetor AppLovin adapter $adapterVersion")
        // The app id comes from the MAX server parameters under "app_id" and must be present,
        // because a missing key makes the cast to String throw before Eltetor is called.
        // adapterVersion here is read through getAdapterVersion below.
        EltetorMobileAds.initialize(
            activity,
            parameters.serverParameters.getString("app_id") as String,
            adapterVersion,
            "AppLovin"
        ) { initializationStatus, errorMessage ->
            when (initializationStatus) {
                // Each Eltetor status is forwarded as the MAX status of the same name. Only the
                // failure case passes on Eltetor's error message; the other two pass null.
                EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS -> {
                    BMALog.d(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initialization successful")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE -> {
                    BMALog.d(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initialization failed: $errorMessage")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errorMessage)
                }
                EltetorMobileAds.InitializationStatus.INITIALIZING -> {
                    BMALog.d(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter initializing")
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZING, null)
                }
            }
        }
    }

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener
    ) {
        BMALog.d(ADAPTER_LOG_TAG, "Loading Interstitial ad")
        // Each call replaces any earlier interstitial, so showInterstitialAd later acts only on
        // the ad from the most recent load. The placement id is the third-party id that MAX
        // supplies with this request.
        interstitialAd = EltetorInterstitialAd(
            parameters.thirdPartyAdPlacementId,
            activity
        )

        // The listener is attached before loadAd is called, so the load result has somewhere to go
        // when it arrives.
        interstitialAd?.setAdListener(object : EltetorInterstitialAd.AdListener {
            override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad load failed: $errorMessage")
                // Load failures are reported as INTERNAL_ERROR with third-party code 2, and
                // interstitial show failures use 1. The rewarded path uses 4 and 3, so the four
                // codes separate ad type from stage.
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(
                    MaxAdapterError(
                        MaxAdapterError.INTERNAL_ERROR,
                        2,
                        errorMessage
                    )
                )
            }

            override fun onAdLoaded(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad loaded")
                maxInterstitialAdapterListener.onInterstitialAdLoaded()
            }

            override fun onAdShowFailed(adUnitId: String, errorMessage: String?) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad show failed: $errorMessage")
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(
                    MaxAdapterError(
                        MaxAdapterError.INTERNAL_ERROR,
                        1,
                        errorMessage
                    )
                )
            }

            // MAX is told the ad was displayed only when Eltetor reports an impression, not when
            // showAd is called.
            override fun onAdImpression(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad impression")
                maxInterstitialAdapterListener.onInterstitialAdDisplayed()
            }

            override fun onAdClicked(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad clicked")
                maxInterstitialAdapterListener.onInterstitialAdClicked()
            }

            override fun onAdClosed(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad closed")
                maxInterstitialAdapterListener.onInterstitialAdHidden()
            }
        })

        // The result of the load does not come back from this call. It arrives later through
        // onAdLoaded or onAdLoadFailed above.
        interstitialAd?.loadAd()
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxRewardedAdapterListener: MaxRewardedAdapterListener
    ) {
        BMALog.d(ADAPTER_LOG_TAG, "Loading Rewarded ad")
        // As with interstitials, this overwrites any earlier rewarded ad, so only the latest load
        // can be shown.
        rewardedAd = EltetorRewardedAd(
            parameters.thirdPartyAdPlacementId,
            activity
        )

        // Mirrors the interstitial listener and adds video start, video completion and reward
        // events. Each is forwarded one to one to the MAX rewarded listener, and display is again
        // reported only on impression.
        rewardedAd?.setAdListener(object : EltetorRewardedAd.AdListener {
            override fun onAdLoadFailed(adUnitId: String, errorMessage: String?) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad load failed: $errorMessage")
                maxRewardedAdapterListener.onRewardedAdLoadFailed(
                    MaxAdapterError(
                        MaxAdapterError.INTERNAL_ERROR,
                        4,
                        errorMessage
                    )
                )
            }

            override fun onAdLoaded(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad loaded")
                maxRewardedAdapterListener.onRewardedAdLoaded()
            }

            override fun onAdShowFailed(adUnitId: String, errorMessage: String?) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad show failed: $errorMessage")
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(
                    MaxAdapterError(
                        MaxAdapterError.INTERNAL_ERROR,
                        3,
                        errorMessage
                    )
                )
            }

            override fun onAdImpression(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad impression")
                maxRewardedAdapterListener.onRewardedAdDisplayed()
            }

            override fun onAdClicked(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad clicked")
                maxRewardedAdapterListener.onRewardedAdClicked()
            }

            override fun onAdClosed(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad closed")
                maxRewardedAdapterListener.onRewardedAdHidden()
            }

            override fun onAdVideoStarted(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad video started")
                maxRewardedAdapterListener.onRewardedAdVideoStarted()
            }

            override fun onAdVideoCompleted(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId ad video completed")
                maxRewardedAdapterListener.onRewardedAdVideoCompleted()
            }

            override fun onUserRewarded(adUnitId: String) {
                BMALog.d(ADAPTER_LOG_TAG, "$adUnitId user rewarded")
                // Eltetor's reward callback gives only the ad unit id. MAX therefore receives a
                // fixed reward object built here, not any label or amount reported by Eltetor.
                maxRewardedAdapterListener.onUserRewarded(object : MaxReward {
                    override fun getLabel(): String = ""

                    override fun getAmount(): Int = 0
                })
            }
        })

        rewardedAd?.loadAd()
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxRewardedAdapterListener: MaxRewardedAdapterListener
    ) {
        BMALog.d(ADAPTER_LOG_TAG, "Show Rewarded ad")
        // Does nothing if no rewarded ad has been loaded or onDestroy has run. Display, click,
        // close and reward events reach MAX through the listener attached in loadRewardedAd, not
        // through the listener passed to this method.
        rewardedAd?.showAd()
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener
    ) {
        BMALog.d(ADAPTER_LOG_TAG, "Show Interstitial ad")
        // Like showRewardedAd: a no-op without a loaded ad, and results flow back through the
        // listener set in loadInterstitialAd.
        interstitialAd?.showAd()
    }

    override fun onDestroy() {
        BMALog.d(ADAPTER_LOG_TAG, "Eltetor AppLovin adapter destroyed")
        // After both references are cleared, show calls do nothing until a new load stores a fresh
        // ad.
        interstitialAd = null
        rewardedAd = null
    }

    override fun getSdkVersion(): String {
        // Reports the Eltetor SDK's own version to MAX, which is separate from the adapter version
        // below.
        return EltetorMobileAds.getVersion()
    }

    /**
     * This value is also passed to EltetorMobileAds.initialize, so changing it also changes what
     * the SDK receives at startup.
     */
    override fun getAdapterVersion(): String {
        return "2.0.0"
    }
}
