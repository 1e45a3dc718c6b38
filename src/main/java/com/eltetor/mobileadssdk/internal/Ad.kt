package com.eltetor.mobileadssdk.internal

/**
 * Base of a loaded ad: its format, the identifier of the controller that loaded it, and whether
 * its sound is muted.
 */
internal abstract class Ad {

    enum class AdFormat {
        INTERSTITIAL,
        REWARDED
    }

    var adFormat: AdFormat? = null

    var adIdentifier: Int = -1

    var muted = false
}
