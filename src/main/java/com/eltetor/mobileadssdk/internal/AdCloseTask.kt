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
        owner.videoAdView?.let { view ->
            view.position?.let { stop ->
                if (stop > 0 && view.duration > 0) {
                    // Only an interstitial that has neither completed nor been skipped can skip
                    // to its end card instead of closing; the next tap then closes.
                    if (view.completed || view.skipped || view.adData.adFormat != Ad.AdFormat.INTERSTITIAL) {
                        view.close()
                    } else {
                        // It skips only when the position is below the duration. For example, 5000
                        // of 30000 skips, and 30000 closes.
                        if (stop < view.duration) {
                            view.skip()
                        } else {
                            view.close()
                        }
                    }
                } else {
                    // A position or duration of zero or less closes at once.
                    view.close()
                }
            } ?: run {
                // With no position yet the ad is closed at once.
                view.close()
            }
        }
        owner.vpaidAdView?.let { view ->
            view.position?.let { stop ->
                if (stop > 0 && view.duration > 0) {
                    if (view.completed || view.skipped || view.adData.adFormat != Ad.AdFormat.INTERSTITIAL) {
                        view.close()
                    } else {
                        if (stop < view.duration) {
                            view.skip()
                        } else {
                            view.close()
                        }
                    }
                } else {
                    view.close()
                }
            } ?: kotlin.run {
                view.close()
            }
        }
    }

}
