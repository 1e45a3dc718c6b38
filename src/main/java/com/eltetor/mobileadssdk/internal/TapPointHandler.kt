package com.eltetor.mobileadssdk.internal

import android.graphics.Point

internal class TapPointHandler(
    private val owner: AdSession2,
) : Function2<String?, Point, Unit> {
    override fun invoke(
        url: String?,
        point: Point,
    ) {
        // Only the first tap is tracked and handled
        if (!owner.clickHandled) {
            // The flag is set before tracking and click handling, so any later tap is ignored.
            owner.clickHandled = true

            owner.adContent?.run {
                VastTrackingEvent.Sender.sendVastEvents(
                    originAdTracker = originAdTracker,
                    adData = adData,
                    tapPoint = point,
                )
            }
            // With no URL from the tap, the ad's click-through URL is used.
            owner.handleClick(url ?: owner.adContent?.clickThroughUrl)
        }
    }
}
