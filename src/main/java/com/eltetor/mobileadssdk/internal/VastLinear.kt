/*
 * Reads a VAST Linear XML node into fields once, in the constructor. Each child element is located
 * through XmlNodeUtils; an absent element gives null for a single value and an empty list for a
 * collection. Nested MediaFile and Icon nodes are handed to their own types' constructors, and the
 * TrackingEvents node to LinearTrackingEvents.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastLinear(linearNode: Node, val id: String?) {
    /**
     * Kept as the raw attribute text; it is not parsed into a time here.
     */
    private val skipOffset: String?

    val adParameters: String?
    val clickThrough: String?
    val clickTrackings: List<VastTrackingEvent>
    val duration: Int?
    val icons: List<VastIcon>
    val mediaFiles: List<MediaFile>
    val trackingEvents: LinearTrackingEvents?

    init {
        this.skipOffset =
            XmlNodeUtils.getAttributeValue(linearNode, "skipoffset")
        this.trackingEvents = XmlNodeUtils.findChildByName(linearNode, "TrackingEvents")?.let {
            LinearTrackingEvents(it)
        }

        // Null when Duration is absent or has no text. Otherwise it holds whatever
        // TimeFormat.parseVastTime returns.
        this.duration =
            XmlNodeUtils.findChildByName(linearNode, "Duration")?.let(XmlNodeUtils::getNodeText)
                ?.let(TimeFormat::parseVastTime)

        val videoClicksNode = XmlNodeUtils.findChildByName(linearNode, "VideoClicks")
        // Each ClickTracking text becomes a "click" VastTrackingEvent; elements whose text is null
        // are dropped, and a missing VideoClicks element gives an empty list.
        this.clickTrackings = videoClicksNode
            ?.let { XmlNodeUtils.findChildrenByName(it, "ClickTracking") }
            ?.map(XmlNodeUtils::getNodeText)
            ?.mapNotNull {
                if (it == null) {
                    return@mapNotNull null
                }

                VastTrackingEvent(it, "click", true)

            } ?: emptyList()
        // Read from the same VideoClicks node as the click trackers, so it is null when that node
        // is absent.
        this.clickThrough = videoClicksNode
            ?.let { XmlNodeUtils.findChildByName(it, "ClickThrough") }
            ?.let(XmlNodeUtils::getNodeText)

        this.mediaFiles = XmlNodeUtils.findChildByName(linearNode, "MediaFiles")
            ?.let { XmlNodeUtils.findChildrenByName(it, "MediaFile") }
            ?.map(::MediaFile) ?: emptyList()

        this.icons = XmlNodeUtils.findChildByName(linearNode, "Icons")
            ?.let { XmlNodeUtils.findChildrenByName(it, "Icon") }
            ?.map(::VastIcon) ?: emptyList()

        this.adParameters = XmlNodeUtils.findChildByName(linearNode, "AdParameters")
            ?.let(XmlNodeUtils::getNodeText)
    }
}
