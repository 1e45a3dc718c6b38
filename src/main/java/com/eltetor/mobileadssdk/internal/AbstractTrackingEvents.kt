package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

/**
 * The `AbstractTrackingEvents` class is an internal class of the SDK and should not be
 * directly used outside of the SDK.
 *
 * The `AbstractTrackingEvents` is the base class definition of the events that can be tracked
 * as part of the VAST response.
 *
 * @param trackingEventsNode The node containing the tracking events.
 */
internal abstract class AbstractTrackingEvents(val trackingEventsNode: Node) {

    // Function that searches on the node defined on the 'trackingEventsNode' and filters the
    // '<Tracking>' child nodes that matches the given 'attributeValue'
    fun getTrackingNodes(attributeValue: String): ArrayList<Node> =
        trackingEventsNode.findChildrenByAttribute("Tracking", "event", listOf(attributeValue))

    // Returns the URL that is located inside the found nodes from the function above.
    fun getTrackingUrlStrings(attributeValue: String): ArrayList<String> =
        arrayListOf<String>().apply {
            // Nodes whose text is null are dropped, so the result can be shorter than the node
            // list, and is empty when no event matches.
            getTrackingNodes(attributeValue).forEach { item ->
                item.getNodeText()?.let { url ->
                    add(url)
                }
            }
        }

    /**
     * Builds one Tracker per URL, each tagged with the event name and sharing the same
     * abortOnFailure flag; the default is false.
     */
    fun getTrackingUrls(attributeValue: String, abortOnFailure: Boolean = false): ArrayList<Tracker> =
        arrayListOf<Tracker>().apply {
            getTrackingUrlStrings(attributeValue).forEach { url ->
                add(Tracker(url, attributeValue, abortOnFailure))
            }
        }
}
