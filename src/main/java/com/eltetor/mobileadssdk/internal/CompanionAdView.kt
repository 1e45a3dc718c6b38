package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.res.Configuration
import android.widget.RelativeLayout
import com.eltetor.mobileadssdk.internal.VastResource.CreativeType
import com.eltetor.mobileadssdk.internal.VastResource.ResourceType
import kotlin.math.max

/**
 * Companion view centred in its parent. Its size comes from the resource and the current screen,
 * and it is resized when the orientation changes.
 */
internal class CompanionAdView(
    context: Context,
    private val companionResource: VastResource,
    clickListener: PointClickAdapter
) : VastResourceView(context, companionResource, clickListener) {
    private var orientation = 0

    init {
        val (adWidth, adHeight) = computeAdSize()
        val layoutParams = RelativeLayout.LayoutParams(adWidth, adHeight)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        this.layoutParams = layoutParams
    }

    private fun computeAdSize(): Size {
        val targetWidth = ScreenSize.currentWidth
        val targetHeight = ScreenSize.currentHeight
        val size = Size(targetWidth, targetHeight)
        val resource = companionResource

        // Only iframe and JavaScript static resources are scaled to fit the screen
        val type = resource.type
        // Scaling example: a 300x250 resource with targetWidth 600 and targetHeight 1000 gives
        // scale = max(0.5, 0.25) = 0.5, so the size is 600x500. Adding 0.5f before toInt() rounds
        // to the nearest pixel. Other resource types keep the unscaled size.
        if (type == ResourceType.IFRAME_RESOURCE ||
            type == ResourceType.STATIC_RESOURCE && resource.staticResourceType === CreativeType.JAVASCRIPT
        ) {
            val scale =
                max(resource.width.toFloat() / targetWidth, resource.height.toFloat() / targetHeight)
            size.width = (resource.width / scale + 0.5f).toInt()
            size.height = (resource.height / scale + 0.5f).toInt()
        }

        return size
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        // Only an orientation change triggers a resize. The existing layout params are edited in
        // place.
        if (configuration?.orientation != orientation) {
            orientation = configuration!!.orientation

            val (newWidth, newHeight) = computeAdSize()
            val layoutParams = layoutParams
            if (layoutParams != null) {
                layoutParams.width = newWidth
                layoutParams.height = newHeight
            }
        }
    }
}
