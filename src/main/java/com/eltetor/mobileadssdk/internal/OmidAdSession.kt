/*
 * Sets up an OMID measurement session for a VAST ad only when the feature flag is on, the OM SDK
 * is activated and the ad carries verifications; otherwise omidVerifier stays null.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog

internal class OmidAdSession(vastAdData: VastAd) : OmAdSessionHandler() {

    internal var omidVerifier: OmidSession? = null

    init {
        try {
            if (SdkInitializer.featureEnabled && OmSdk.isActivated) {
                if (vastAdData.adVerifications.isNotEmpty()) {
                    createSession(vastAdData)

                    // adSession is read only after createSession has run.
                    omidVerifier = OmidSession.create(adSession)
                } else {
                    BMALog.d("BMAS:OMID", "No ad verification data")
                }
            }
        } catch (exception: java.lang.Exception) {
            // Exceptions are logged, not rethrown, and omidVerifier then stays null.
            ErrorLogger.log(exception, "BMAS:OMID", exception)
        }
    }
}
