/*
 * Handles a tap once per ad. The first call marks the owner clicked, sends the icon's click
 * trackers with the tap point, and opens the given URL, else the icon's click-through URL. Later
 * calls do nothing.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.Point

internal class TapPointHandler(
    private val owner: AdController,
) : (String?, Point?) -> Unit {
    override fun invoke(
        url: String?,
        point: Point?,
    ) {
        // Only the first tap is tracked and handled
        if (!owner.clicked) {
            owner.clicked = true

            owner.icon?.run {
                VastTrackingEvent.Sender.sendVastEvents(
                    trackingEvents = clickTrackers,
                    adData = parentVastAdData,
                    mousePosition = point,
                )
            }
            owner.openClickUrl(url ?: owner.icon?.clickThroughUrl)
        }
    }
}
