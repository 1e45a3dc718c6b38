/*
 * Builds one full-size child view for a VAST resource and places it in this layout: a clickable
 * image for a static image resource, and a web view loaded with HTML made from the resource for
 * every other case. Taps from either child reach clickListener: the web view passes the clicked
 * URL and point, and the image passes a null URL with the point. Failures from either child are
 * passed to each function in errorListeners: a load timeout from the web view, or the image's
 * error text.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.widget.RelativeLayout

/**
 * A view class for displaying VAST resources in various formats.
 * 
 * @property resource The VastResource to display.
 * @property clickListener Listener for click events, receives clicked URL and touch point.
 */
internal abstract class VastResourceView(
    context: Context,
    val resource: VastResource,
    val clickListener: (String?, Point?) -> Unit
) : RelativeLayout(context) {

    /**
     * The list is read each time an error fires, so listeners added after construction still
     * receive later errors.
     */
    val errorListeners = mutableListOf<(String) -> Unit>()
    
    init {
        // A static resource counts as an image only when its creative type is IMAGE; a JAVASCRIPT
        // static resource goes to the web view instead.
        val isStaticImageResource = resource.type == VastResource.ResourceType.STATIC_RESOURCE && 
                resource.staticResourceType == VastResource.CreativeType.IMAGE
        
        val view = if (!isStaticImageResource) {
            AdWebView(context).apply {
                setWebViewOnTouchListener { url, point ->
                    this@VastResourceView.clickListener(url, point)
                }
                loadAdHtml(getHtmlResource())
                setOnLoadTimeoutListener {
                    this@VastResourceView.errorListeners.forEach { 
                        it.invoke(ErrorMessage.VAST_RESOURCE_LOADING_TIMED_OUT.format(10000L))
                    }
                }
            }
        } else {
            ClickableImageView(context, resource.resource).apply {
                imageOnTouchListener = { point ->
                    this@VastResourceView.clickListener(null, point)
                }
                errorListener = { error ->
                    this@VastResourceView.errorListeners.forEach { it.invoke(error) }
                }
            }
        }
        
        addView(view, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
    }
    
    /**
     * Generates the HTML content for the resource based on its type.
     * 
     * @return HTML string containing the resource.
     */
    private fun getHtmlResource(): String {
        // An HTML resource is used as it is. A JavaScript static resource becomes a script tag. An
        // iframe resource becomes an iframe tag sized to the resource's width and height. Any
        // other static type, or a null resource, yields an empty string.
        return when (resource.type) {
            VastResource.ResourceType.HTML_RESOURCE -> resource.resource ?: ""
            VastResource.ResourceType.STATIC_RESOURCE -> {
                if (resource.staticResourceType == VastResource.CreativeType.JAVASCRIPT) {
                    "<script src=\"${resource.resource}\"></script>"
                } else null
            }
            VastResource.ResourceType.IFRAME_RESOURCE -> """<iframe frameborder="0" scrolling="no" 
                    marginheight="0" marginwidth="0" style="border: 0px; margin: 0px;" 
                    width="${resource.width}" height="${resource.height}" src="${resource.resource}"></iframe>""".trimIndent()
        } ?: ""
    }
}
