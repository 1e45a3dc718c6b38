/*
 * Parses a VAST linear TrackingEvents node into tracker lists. Quartile trackers, plus progress
 * nodes with a percentage offset, become ProgressTrackers. A start tracker at 0 ms, plus progress
 * nodes with a time offset, become OffsetTrackingEvents. Both lists are sorted into their natural
 * order. Complete, close and loaded become plain URL lists.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog
import org.w3c.dom.Node

internal class LinearTrackingEvents(trackingEventsNode: Node) :
    PlaybackTrackingEvents(trackingEventsNode) {

    val completeTrackers: List<VastTrackingEvent>
    val closeTrackers: List<VastTrackingEvent>
    val loadedTrackers: List<VastTrackingEvent>
    val progressTrackers: List<ProgressTracker>
    val offsetEvents: List<OffsetTrackingEvent>

    init {
        progressTrackers = mutableListOf<ProgressTracker>().apply {
            getTrackingUrlStrings("firstQuartile").forEach {
                add(ProgressTracker(it, 0.25f))
            }
            getTrackingUrlStrings("midpoint").forEach {
                add(ProgressTracker(it, 0.50f))
            }
            getTrackingUrlStrings("thirdQuartile").forEach {
                add(ProgressTracker(it, 0.75f))
            }
            getTrackingNodes("progress").forEach { tracker ->
                val offset = XmlNodeUtils.getAttributeValue(tracker, "offset")
                // Only percentage offsets are handled here; time offsets are picked up by the
                // offsetEvents pass below.
                if (offset != null && ProgressTracker.ProgressEventUtils.isPercentage(offset)) {
                    val url = XmlNodeUtils.getNodeText(tracker)
                    try {
                        val progressOffset = ProgressTracker.ProgressEventUtils.parsePercentage(offset)
                        // Negative offsets and nodes without URL text are dropped. A parse
                        // exception is logged and skips only that node.
                        if (progressOffset >= 0 && url != null) {
                            add(ProgressTracker(url, progressOffset))
                        }
                    } catch (e: Exception) {
                        BMALog.e(
                            "BMAS",
                            ErrorMessage.FAILED_TO_PARSE_TRACKER_OFFSET.format(offset)
                        )
                    }
                }
            }
        }.sorted()

        offsetEvents = mutableListOf<OffsetTrackingEvent>().apply {
            getTrackingUrlStrings("start").forEach {
                // A start tracker gets offset 0 and keeps "start" as its offset label.
                add(OffsetTrackingEvent(it, 0, "start"))
            }
            getTrackingNodes("progress").forEach { tracker ->
                val offset = XmlNodeUtils.getAttributeValue(tracker, "offset")
                if (offset != null && TrackingEvent.OffsetFormat.isValidTimeFormat(offset)) {
                    val url = XmlNodeUtils.getNodeText(tracker)
                    if (url != null) {
                        // For example, "00:00:05.500" gives 5500 ms. A null or negative result
                        // drops the node.
                        val offsetMillis = TimeFormat.parseVastTime(offset)
                        if (offsetMillis != null && offsetMillis >= 0) {
                            add(OffsetTrackingEvent(url, offsetMillis, offset))
                        }
                    }
                }
            }
        }.sorted()

        completeTrackers = getTrackingUrls("complete")
        // Close trackers come first, then closeLinear trackers, in a single list.
        closeTrackers = getTrackingUrls("close") + getTrackingUrls("closeLinear")
        loadedTrackers = getTrackingUrls("loaded")
    }
}
