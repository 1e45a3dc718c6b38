package com.eltetor.mobileadssdk.internal

internal class AdViewContainer(val vpaidUrl: String) {
    var adParameters: String? = null
    var player: VpaidPlayer? = null
}
