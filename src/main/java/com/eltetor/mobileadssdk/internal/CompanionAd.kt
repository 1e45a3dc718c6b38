package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class CompanionEntry(companionNode: Node) {
    val width: Int?
    val height: Int?
    val staticResource: VastResources
    val clickThroughUrl: String?
    val clickTrackers: MutableList<VastTrackingEvent>
    val trackingEvents: TrackingEvents?
    val hasResource: Boolean

    init {
        // toInt throws on a non-numeric attribute. That exception propagates out of the
        // constructor.
        width = XmlNodeUtils.getAttributeValue(companionNode, "width")?.toInt()
        height = XmlNodeUtils.getAttributeValue(companionNode, "height")?.toInt()
        XmlNodeUtils.getAttributeValue(companionNode, "adSlotID") // Read but not used.
        staticResource = VastResources(companionNode)

        val clickNode: Node? = XmlNodeUtils.findChildByName(companionNode, "CompanionClickThrough")
        clickThroughUrl = clickNode?.let { XmlNodeUtils.getNodeText(it) }

        val clickTrackingNodes: List<Node> =
            XmlNodeUtils.findChildrenByName(companionNode, "CompanionClickTracking")

        clickTrackers = ArrayList()

        for (clickTrackingNode in clickTrackingNodes) {
            // Tracking elements without text are skipped, not added as empty URLs.
            val clickTrackerEvent = XmlNodeUtils.getNodeText(clickTrackingNode)?.let {
                VastTrackingEvent(
                    it, "companionClick", true
                )
            }

            clickTrackerEvent?.let {
                clickTrackers.add(it)
            }
        }

        val trackingNode: Node? = XmlNodeUtils.findChildByName(companionNode, "TrackingEvents")
        // Null when the companion has no TrackingEvents child.
        trackingEvents = trackingNode?.let { TrackingEvents(it) }

        val staticResourceUrl = staticResource.staticResourceUrl
        val staticResourceHtml = staticResource.htmlUrl
        val iFrameURL = staticResource.iFrameUrl

        // True when at least one of the static URL, HTML or iframe URL is non-empty.
        hasResource = !(staticResourceUrl.isNullOrEmpty() &&
            staticResourceHtml.isNullOrEmpty() && iFrameURL.isNullOrEmpty())
    }
}
