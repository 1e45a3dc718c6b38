/*
 * Fires the ad's error trackers with the playhead and a media-file display error code, then fails
 * the ad with the exception's class and message.
 */
package com.eltetor.mobileadssdk.internal

internal class ErrorHandler(
    private val owner: VideoAdView,
) : Function1<Exception, Unit> {
    override fun invoke(ex: Exception) {
        val adData = owner.requireAdData()
        VastTrackingEvent.Sender.sendVastEvents(
            trackingEvents = adData.errorTrackers,
            adData = adData,
            playhead = owner.position,
            error = ErrorCode.MEDIA_FILE_DISPLAY_ERROR,
        )
        owner.onAdFailed("${ex.javaClass.canonicalName}: ${ex.message}")
    }
}
