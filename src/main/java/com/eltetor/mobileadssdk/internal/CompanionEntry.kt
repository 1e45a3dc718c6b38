/*
 * Reads one VAST companion element once, in init, into read-only fields. Child nodes are looked up
 * by name through XmlNodeUtils, resources are parsed by VastResources and tracking by
 * TrackingEvents. hasResource is derived last, from the parsed resources.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.internal.XmlNodeUtils.findChildByName
import com.eltetor.mobileadssdk.internal.XmlNodeUtils.findChildrenByName
import com.eltetor.mobileadssdk.internal.XmlNodeUtils.getAttributeValue
import com.eltetor.mobileadssdk.internal.XmlNodeUtils.getNodeText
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
        // A missing attribute gives null, but a present non-numeric value makes toInt throw
        // NumberFormatException, which fails the whole construction.
        width = getAttributeValue(companionNode, "width")?.toInt()
        height = getAttributeValue(companionNode, "height")?.toInt()
        getAttributeValue(companionNode, "adSlotID") // Read but not used.
        staticResource = VastResources(companionNode)

        val clickNode: Node? = findChildByName(companionNode, "CompanionClickThrough")
        clickThroughUrl = clickNode?.let { getNodeText(it) }

        val clickTrackingNodes: List<Node> =
            findChildrenByName(companionNode, "CompanionClickTracking")

        clickTrackers = ArrayList()

        // Each CompanionClickTracking node becomes a companionClick tracker; nodes whose text is
        // null are skipped, so the list may be empty.
        for (clickTrackingNode in clickTrackingNodes) {
            val clickTrackerEvent = getNodeText(clickTrackingNode)?.let {
                VastTrackingEvent(
                    it, "companionClick", true
                )
            }

            clickTrackerEvent?.let {
                clickTrackers.add(it)
            }
        }

        val trackingNode: Node? = findChildByName(companionNode, "TrackingEvents")
        trackingEvents = trackingNode?.let { TrackingEvents(it) }

        val staticResourceUrl = staticResource.staticResource
        val staticResourceHtml = staticResource.htmlResource
        val iFrameURL = staticResource.iframeResource

        // True when at least one of the static URL, HTML or iframe resources is non-empty, so a
        // companion with only an HTML snippet still counts.
        hasResource = !(staticResourceUrl.isNullOrEmpty() &&
            staticResourceHtml.isNullOrEmpty() && iFrameURL.isNullOrEmpty())
    }
}
