/*
 * Parses a TrackingEvents node through its base class and keeps only its creativeView trackers,
 * read once at construction.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class TrackingEvents(trackingEventsNode: Node) :
    AbstractTrackingEvents(trackingEventsNode) {
    val creativeViewTrackers: List<Tracker>

    init {
        creativeViewTrackers = getTrackingUrls("creativeView")
    }
}
