package com.eltetor.mobileadssdk.internal

/**
 * A holder whose fields start empty or null and are filled after construction. Every list is
 * untyped (Any), so the element type is not checked.
 */
class AdInstance : Ad() {
        /** Ad system name as per VAST specification */
        var adSystem: String? = null

        /** Ad title of the ad as per VAST specification */
        var adTitle: String? = null

        /** Optional textual description of the ad as per VAST specification */
        var description: String? = null

        /** Optional creative details as per VAST specification */
        var creative: CreativeResult? = null

        /** Optional extensions container carrying ad verification details as per VAST specification */
        var extensions: AdViewContainer? = null

        /** List of impression nodes as per VAST specification */
    val impressions: MutableList<Any> = mutableListOf()

    /** List of error nodes as defined in VAST specification */
    val errors:  MutableList<Any> = mutableListOf()

    /** List of creative nodes as defined in VAST specification */
    val creatives:  MutableList<Any> = mutableListOf()

    /** List of linear ad nodes as per VAST specification */
    val linearAds:  MutableList<Any> = mutableListOf()

    /** List of tracking URLs as per VAST specification */
    val trackingUrls:  MutableList<Any> = mutableListOf()

    /** List of click-through nodes as defined in VAST specification */
    val clickThroughs:  MutableList<Any> = mutableListOf()

    /** List of click-tracker nodes as defined in VAST specification */
    val clickTrackers:  MutableList<Any> = mutableListOf()

    /** List of companion nodes as per VAST specification */
    val companionAds:  MutableList<Any> = mutableListOf()

    /** List of media files as per VAST specification */
    val mediaFiles:  MutableList<Any> = mutableListOf()

    /** List of verifications nodes as defined in VAST specification */
    val verifications:  MutableList<Any> = mutableListOf()

    /** List of Survey tracking URLs as per VAST specification */
    val surveyUrls:  MutableList<Any> = mutableListOf()

    /** List of Pixel tracking URLs as per VAST specification */
    val pixelTrackers:  MutableList<Any> = mutableListOf()

    /** List of parsed Ad Verification instances */
    val adVerifications:  MutableList<Any> = mutableListOf()

    /** Distinct IDs encountered in the ad */
    val adIds: MutableSet<Any> = mutableSetOf()

    /** List of tracker instances for this ad */
    val trackers:  MutableList<Any> = mutableListOf()

}
