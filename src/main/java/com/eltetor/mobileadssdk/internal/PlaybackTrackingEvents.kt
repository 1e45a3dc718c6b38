/*
 * Reads pause, resume, skip, mute and unmute tracker lists from one tracking-events node at
 * construction.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal abstract class PlaybackTrackingEvents(trackingEventsNode: Node) : AbstractTrackingEvents(trackingEventsNode) {
    val pauseTrackers: List<Tracker> = getTrackingUrls("pause", true)
    val resumeTrackers: List<Tracker> = getTrackingUrls("resume", true)
    /**
     * skip is the only event here read without passing true.
     */
    val skipTrackers: List<Tracker> = getTrackingUrls("skip")
    val muteTrackers: List<Tracker> = getTrackingUrls("mute", true)
    val unmuteTrackers: List<Tracker> = getTrackingUrls("unmute", true)
}
