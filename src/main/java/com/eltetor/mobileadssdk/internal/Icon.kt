package com.eltetor.mobileadssdk.internal

/**
 * Data for a VAST icon.
 */
internal class Icon(
    /**
     * Playback position in milliseconds at which the icon shows, or -1.
     */
    val offset: Int,
    /**
     * How long the icon shows in milliseconds, or -1 for no limit.
     */
    val duration: Int,
    /**
     * Creative resource.
     */
    val vastResource: IconResource,
    /**
     * Click trackers.
     */
    val clickTrackers: List<Tracker>,
    /**
     * URL to open on click.
     */
    val clickThroughUrl: String?,
    /**
     * View trackers.
     */
    val viewTrackers: List<Tracker>,
    /**
     * Data of the parent [AdInstance].
     */
    val parentVastAdData: AdInstance
)
