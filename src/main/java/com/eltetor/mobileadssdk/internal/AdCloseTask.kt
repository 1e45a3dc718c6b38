package com.eltetor.mobileadssdk.internal

/**
 * Task to handle ad close action.
 */
internal class AdCloseTask(val owner: AdViewController) : () -> Unit {
    /**
     * Run the task.
     */
    override fun invoke() {
        // Each view is closed independently, and a null view is skipped.
        owner.adView1?.let { view ->
            view.stopAd?.let { stop ->
                if (stop > 0 && view.maxAdTime > 0) {
                    // Only an interstitial that is not yet shown and not limited by duration can
                    // get the alert instead of closing.
                    if (view.adShown || view.limitStopByDuration || view.adDataModel.type != Ad.AdType.INTERSTITIAL) {
                        view.actuallyTerminateAd()
                    } else {
                        // The alert appears only when stopAd is below maxAdTime. For example, stop
                        // 5 with max 30 shows it, and stop 30 terminates.
                        if (stop < view.maxAdTime) {
                            view.showModalAlert()
                        } else {
                            view.actuallyTerminateAd()
                        }
                    }
                } else {
                    // A stopAd or maxAdTime of zero or less closes at once.
                    view.actuallyTerminateAd()
                }
            } ?: run {
                // With no stopAd value the ad is closed at once.
                view.actuallyTerminateAd()
            }
        }
        owner.adView2?.let { view ->
            view.stopAd?.let { stop ->
                if (stop > 0 && view.maxAdTime > 0) {
                    if (view.adShown || view.limitStopByDuration || view.adDataModel.type != Ad.AdType.INTERSTITIAL) {
                        view.actuallyTerminateAd()
                    } else {
                        if (stop < view.maxAdTime) {
                            view.showModalAlert()
                        } else {
                            view.actuallyTerminateAd()
                        }
                    }
                } else {
                    view.actuallyTerminateAd()
                }
            } ?: kotlin.run {
                view.actuallyTerminateAd()
            }
        }
    }

}
