package com.eltetor.mobileadssdk.internal

internal class ErrorHandler(
    private val owner: VideoAdView,
) : Function1<Exception, Unit> {
    override fun invoke(ex: Exception) {
        val adData = owner.adData()
        // The error event is tracked before the owner handles the error.
        VastTrackingEvent.Sender.sendVastEvents(
            originAdTracker = adData.originAdTracker,
            adData = adData,
            genericErrorCode = owner.genericErrorCode,
            assetError = AssetError.MEDIA_FILE_DISPLAY_ERROR,
        )
        // Gives a message like "java.io.IOException: reason"; the canonical name is null for
        // anonymous classes.
        owner.handleError("${ex.javaClass.canonicalName}: ${ex.message}")
    }
}
