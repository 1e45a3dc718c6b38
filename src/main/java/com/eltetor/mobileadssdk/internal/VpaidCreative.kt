/*
 * Holds a VPAID script URL; parameters and player are set later.
 */
package com.eltetor.mobileadssdk.internal

internal class VpaidCreative(val vpaidUrl: String) {
    var adParameters: String? = null
    var player: VpaidPlayer? = null
}
