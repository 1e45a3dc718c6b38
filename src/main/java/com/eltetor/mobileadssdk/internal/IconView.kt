package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.widget.RelativeLayout
import com.eltetor.mobileadssdk.internal.DimensionUtils.dpToPx

/**
 * Specialized view for rendering VAST icons.
 * Handles position, size, and interaction of icon overlays with configurable placement.
 */
internal class IconView(
    context: Context,
    iconResource: IconResource,
    clickListener: ClickCallbackAdapter
) : VastResourceView(context, iconResource, clickListener) {

    init {
        // Set layout parameters based on icon configuration
        val params = RelativeLayout.LayoutParams(
            dpToPx(iconResource.width),
            dpToPx(iconResource.height)
        )

        // X position
        iconResource.xPosition?.toIntOrNull()?.let { px ->
            params.leftMargin = dpToPx(px)
        } ?: run {
            // Handle named positions
            if (iconResource.xPosition == "right") {
                // Only "right" aligns right. Any other non-numeric value, including null, aligns
                // left.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT )
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT )
            }
        }

        // A fixed 75dp offset applies to a numeric y and to "top", but not to bottom alignment.
        val topMargin = dpToPx(75)
        // Y position
        iconResource.yPosition?.toIntOrNull()?.let { px ->
            params.topMargin = dpToPx(px) + topMargin
        } ?: run {
            // Handle named positions
            if (iconResource.yPosition == "top") {
                // Only "top" aligns top. Any other non-numeric y, including null, aligns bottom.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.topMargin = topMargin
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
        // Numeric positions are in dp, converted to px, for example x "10" at density 2.0 gives a
        // left margin of 20px.
        layoutParams = params
    }
}
