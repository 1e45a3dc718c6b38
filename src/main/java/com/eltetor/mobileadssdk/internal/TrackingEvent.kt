package com.eltetor.mobileadssdk.internal

internal typealias OffsetTrackingEvent = TrackingEvent

/**
 * Represents a timed tracking event in VAST.
 * Used for events that fire at a given time during video playback.
 */
internal class TrackingEvent : Tracker, Comparable<TrackingEvent> {
    /** Time offset in milliseconds when this event should fire */
    val offset: Int

    /**
     * Empty content; only the offset is carried.
     */
    constructor(offset: Int) : super("") {
        this.offset = offset
    }

    constructor(content: String, offset: Int, id: String?) : this(content, offset, false, id)

    constructor(content: String, offset: Int, repeatable: Boolean, id: String?) : super(content, id, repeatable) {
        this.offset = offset
    }

    /** Compares events by time offset */
    override fun compareTo(other: TrackingEvent): Int {
        // Sorts ascending by offset. Equal offsets compare as 0.
        return offset.compareTo(other.offset)
    }

    override fun toString(): String = "${offset}ms: $content"

    /** Validates time offsets in HH:MM:SS or HH:MM:SS.mmm format */
    internal object OffsetFormat {
        fun isValidTimeFormat(progressValue: String): Boolean {
            // Each field needs exactly two digits and the fraction exactly three. "0:00:05" and
            // "00:00:05.5" are rejected.
            return progressValue.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?".toRegex())
        }
    }

}
