package com.eltetor.mobileadssdk.internal

import android.graphics.Point

/**
 * Wraps the listener, taking nullable arguments, as the (String?, Point?) callback that
 * CompanionAdView receives.
 */
internal class PointClickAdapter(val clickListener: (String?, Point?) -> Unit) :
    ((String?, Point?) -> Unit) {

    override fun invoke(p1: String?, p2:Point?) {
        clickListener.invoke(p1, p2)
    }

}
