package com.eltetor.mobileadssdk.internal

/**
 * Data for VAST Companion.
 */
internal class VastCompanion(
    /**
     * VAST Companion width.
     */
    val width: Int,
    /**
     * VAST Companion height.
     */
    val height: Int,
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
