/*
 * Reads a VAST Icon node into its size, position strings, offset and duration in milliseconds,
 * resources, view and click trackers, and click-through URL.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastIcon(iconNode: Node) {
    /**
     * Null when the attribute is absent; a non-numeric value throws NumberFormatException from the
     * constructor.
     */
    val width: Int? = XmlNodeUtils.getAttributeValue(iconNode, "width")?.toInt()
    val height: Int? = XmlNodeUtils.getAttributeValue(iconNode, "height")?.toInt()
    val xPosition: String? = XmlNodeUtils.getAttributeValue(iconNode, "xPosition")
    val yPosition: String? = XmlNodeUtils.getAttributeValue(iconNode, "yPosition")
    /**
     * Null when absent, or when TimeFormat cannot parse the value.
     */
    val offset: Int? = XmlNodeUtils.getAttributeValue(iconNode, "offset")?.let {
        TimeFormat.parseVastTime(it)
    }
    val duration: Int? = XmlNodeUtils.getAttributeValue(iconNode, "duration")?.let {
        TimeFormat.parseVastTime(it)
    }

    val resources: VastResources
    val iconClickTrackers: List<VastTrackingEvent>
    val iconViewTrackers: List<VastTrackingEvent>
    val iconClickThrough: String?

    init {
        resources = VastResources(iconNode)

        val iconClicks = XmlNodeUtils.findChildByName(iconNode, "IconClicks")
        // Click trackers come only from IconClickTracking elements inside IconClicks; nodes
        // without text are skipped, and there are none when IconClicks is absent.
        iconClickTrackers = iconClicks?.let {
            XmlNodeUtils.findChildrenByName(it, "IconClickTracking")
                .mapNotNull { clickNode ->
                    XmlNodeUtils.getNodeText(clickNode)?.let { VastTrackingEvent(it, "iconClick", true) }
                }
        } ?: emptyList()

        iconViewTrackers = XmlNodeUtils.findChildrenByName(iconNode, "IconViewTracking")
            .mapNotNull { viewNode ->
                XmlNodeUtils.getNodeText(viewNode)?.let { VastTrackingEvent(it, "iconView") }
            }

        // Null when there is no IconClicks element or it has no IconClickThrough text.
        iconClickThrough = iconClicks?.let {
            XmlNodeUtils.findChildByName(it, "IconClickThrough")?.let(XmlNodeUtils::getNodeText)
        }
    }
}
