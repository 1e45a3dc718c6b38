package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

/**
 * These lists are built once, in the constructor, after the AbstractTrackingEvents constructor has
 * run.
 */
abstract class PlaybackTrackingEvents(trackingEventsNode: Node) : AbstractTrackingEvents(trackingEventsNode) {
    val pauseTrackers: List<String> = getTrackingUrls("pause", true)
    val resumeTrackers: List<String> = getTrackingUrls("resume", true)
    val skipTrackers: List<String> = getTrackingUrls("skip")
    val muteTrackers: List<String> = getTrackingUrls("mute", true)
    val unmuteTrackers: List<String> = getTrackingUrls("unmute", true)
}
