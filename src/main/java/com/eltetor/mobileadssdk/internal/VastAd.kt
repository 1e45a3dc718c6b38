package com.eltetor.mobileadssdk.internal

internal typealias AdInstance = VastAd

/**
 * A holder whose fields start empty or null and are filled after construction. Every list is
 * typed with the trackers or models it holds; [VastParser] fills them.
 */
internal class VastAd : Ad() {
        /** Universal ad id of the linear creative as per VAST specification */
        var creativeId: String? = null

        /** Ad serving id of the ad as per VAST specification */
        var adId: String? = null

        /** URL of the chosen media file, or of the VPAID script */
        var mediaFileUrl: String? = null

        /** Optional icon as per VAST specification */
        var icon: Icon? = null

        /** Optional VPAID creative, null for a native video ad */
        var vpaidCreative: VpaidCreative? = null

        /** URL to open on a video click as per VAST specification */
        var clickThroughUrl: String? = null

        /** List of error nodes as defined in VAST specification */
    val errorTrackers: MutableList<Tracker> = mutableListOf()

    /** List of percent progress trackers (quartiles and percent offsets) */
    val percentProgressTrackers: MutableList<ProgressTracker> = mutableListOf()

    /** List of time progress trackers (start and time offsets) */
    val timeProgressTrackers: MutableList<TrackingEvent> = mutableListOf()

    /** List of impression nodes as per VAST specification */
    val impressionTrackers: MutableList<Tracker> = mutableListOf()

    /** List of click-tracker nodes as defined in VAST specification */
    val clickTrackers: MutableList<Tracker> = mutableListOf()

    /** List of skip trackers as defined in VAST specification */
    val skipTrackers: MutableList<Tracker> = mutableListOf()

    /** List of resume trackers as defined in VAST specification */
    val resumeTrackers: MutableList<Tracker> = mutableListOf()

    /** List of close and closeLinear trackers as per VAST specification */
    val closeTrackers: MutableList<Tracker> = mutableListOf()

    /** List of pause trackers as per VAST specification */
    val pauseTrackers: MutableList<Tracker> = mutableListOf()

    /** List of complete trackers as defined in VAST specification */
    val completeTrackers: MutableList<Tracker> = mutableListOf()

    /** List of mute trackers as per VAST specification */
    val muteTrackers: MutableList<Tracker> = mutableListOf()

    /** List of unmute trackers as per VAST specification */
    val unmuteTrackers: MutableList<Tracker> = mutableListOf()

    /** List of loaded trackers as per VAST specification */
    val loadedTrackers: MutableList<Tracker> = mutableListOf()

    /** List of companion nodes as per VAST specification */
    val companionAds: MutableList<VastCreative> = mutableListOf()

    /** List of parsed Ad Verification instances */
    val adVerifications: MutableList<AdVerification> = mutableListOf()

}
