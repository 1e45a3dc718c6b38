/*
 * Loads a VAST ad by fetching the XML over HTTP with a time limit, parsing it into a VastDocument
 * and walking its ad tags. It follows Wrapper redirects recursively until an InLine tag yields a
 * VastAd, and as each redirect returns it merges that wrapper's impression, tracking, icon,
 * verification and companion data into the ad. Every failure fires the error trackers gathered so
 * far with a VAST error code, sends a message to the caller's callback and returns null. The
 * shared instance keeps two counters that change during a load, the redirect depth and the current
 * ad tag index, and these are appended to messages. requestAd starts each load with an empty error
 * tracker list and turns any escaping exception into a callback message.
 */
package com.eltetor.mobileadssdk.internal

import android.net.Uri
import com.eltetor.mobileadssdk.common.BMALog
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

internal class VastParser {

    /**
     * Current wrapper nesting depth: raised before each recursive loadAdChain and lowered after it
     * returns, so the top-level document sees 0. loadAdChain refuses a further redirect once it
     * reaches 10.
     */
    private var wrapperRedirects = 0
    /**
     * Index of the ad tag being examined; it is only read by appendLoadContext. A nested load
     * overwrites it, so after a redirect returns it holds the inner document's index until the
     * outer loop moves on.
     */
    private var adTagIndex = 0

    companion object {
        @Volatile
        @JvmField
        var instance: VastParser? = null

        /**
         * Double-checked lazy creation: the volatile field is read without locking, then checked
         * again inside the lock, so this method creates at most one instance.
         */
        fun getInstance(): VastParser =
            instance ?: synchronized(this) { instance ?: VastParser().also { instance = it } }
    }

    /**
     * Any exception that escapes the chain becomes a "ClassName: message" string for the callback,
     * and null is returned.
     */
    suspend fun requestAd(url: String, callback: (String) -> Unit): VastAd? {
        try {
            val errorTrackers = ArrayList<Tracker>()
            return loadAdChain(url, errorTrackers, callback)
        } catch (e: Exception) {
            val msg = "${e::class.java.canonicalName}: ${e.message}"
            callback("$msg")
            return null
        }
    }

    // Copies the creative's trackers to the ad and picks its icon if it has none yet
    fun mergeCreative(creative: VastLinear, ad: VastAd) {
        // Trackers are appended, not replaced, so when wrapper creatives are merged after the
        // InLine one, the ad ends up with trackers from every level of the chain.
        ad.clickTrackers.addAll(creative.clickTrackings)
        val trackingEvents = creative.trackingEvents
        if (trackingEvents != null) {
            ad.timeProgressTrackers.addAll(trackingEvents.offsetEvents)
            ad.percentProgressTrackers.addAll(trackingEvents.progressTrackers)
            ad.loadedTrackers.addAll(trackingEvents.loadedTrackers)
            ad.pauseTrackers.addAll(trackingEvents.pauseTrackers)
            ad.resumeTrackers.addAll(trackingEvents.resumeTrackers)
            ad.completeTrackers.addAll(trackingEvents.completeTrackers)
            ad.muteTrackers.addAll(trackingEvents.muteTrackers)
            ad.unmuteTrackers.addAll(trackingEvents.unmuteTrackers)
            ad.skipTrackers.addAll(trackingEvents.skipTrackers)
            ad.closeTrackers.addAll(trackingEvents.closeTrackers)
        }
        // Only the first merge that finds an icon sets it. loadInLine merges its creative before
        // any wrapper merge runs, so the InLine icon takes precedence and wrappers only fill a
        // missing one.
        if (ad.icon == null) {
            val icons = creative.icons
            var icon: Icon? = null
            // Icons with a declared size of at most 25 are preferred
            for (type in VastResource.ResourceType.values()) {
                val matching = icons.filter { vastIcon ->
                    val resources = vastIcon.resources
                    when (type.ordinal) {
                        0 -> resources.htmlResource
                        1 -> resources.staticResource
                        2 -> resources.iframeResource
                        else -> throw NoWhenBranchMatchedException()
                    } != null
                }
                for (vastIcon in matching) {
                    val width = vastIcon.width
                    // Both dimensions must lie in 1..25. A 30x20 icon is skipped here, and it can
                    // only be chosen by the fallback below.
                    if (width != null && width > 0 && width <= 25) {
                        val height = vastIcon.height
                        if (height != null && height > 0 && height <= 25) {
                            icon = createIcon(vastIcon, ad, false)
                        }
                    }
                }
            }
            // Fallback: any icon with one of the three resources is accepted, and useDefaultSize
            // makes createIcon size it 20x20.
            if (icon == null) {
                icon = null
                for (type in VastResource.ResourceType.values()) {
                    val matching = icons.filter { vastIcon ->
                        val resources = vastIcon.resources
                        when (type.ordinal) {
                            0 -> resources.htmlResource
                            1 -> resources.staticResource
                            2 -> resources.iframeResource
                            else -> throw NoWhenBranchMatchedException()
                        } != null
                    }
                    for (vastIcon in matching) {
                        icon = createIcon(vastIcon, ad, true)
                    }
                }
            }
            ad.icon = icon
        }
    }

    /**
     * Collects verifications from two places, the AdVerifications inside each extension and the
     * element's own AdVerifications, and appends both. A null at any level skips that source. The
     * method runs for the InLine ad and then for each wrapper, so entries from every level are
     * kept, duplicates included.
     */
    fun addAdVerifications(element: VastAdBase, ad: VastAd) {
        val extensions = element.extensions
        if (extensions != null) {
            val items = extensions.extensions
            if (items != null) {
                for (extension in items) {
                    val adVerifications = extension.adVerifications
                    if (adVerifications != null) {
                        val verifications = adVerifications.verifications
                        if (verifications != null) {
                            for (verification in verifications) {
                                ad.adVerifications.add(
                                    AdVerification(
                                        verification.vendor,
                                        verification.apiFramework,
                                        verification.javaScriptResource,
                                        verification.verificationParameters,
                                        verification.trackingEvents?.verificationNotExecuted
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        val adVerifications = element.adVerifications
        if (adVerifications != null) {
            val verifications = adVerifications.verifications
            if (verifications != null) {
                for (verification in verifications) {
                    ad.adVerifications.add(
                        AdVerification(
                            verification.vendor,
                            verification.apiFramework,
                            verification.javaScriptResource,
                            verification.verificationParameters,
                            verification.trackingEvents?.verificationNotExecuted
                        )
                    )
                }
            }
        }
    }

    // Loads the VAST document at the url and follows wrappers until an InLine ad is found
    suspend fun loadAdChain(
        url: String,
        errorTrackers: MutableList<Tracker>,
        callback: (String) -> Unit
    ): VastAd? {
        val response: HttpResponse<String>
        try {
            // The request is limited to 5000 ms. A timeout is reported as WRAPPER_TIMEOUT at every
            // depth, including the first request, and any other failure as UNDEFINED_ERROR with
            // the url and the exception message.
            response = withTimeout(5000L) { HttpClient.requestAsText(url, HttpRequestMethod.GET, null) }
        } catch (e: TimeoutCancellationException) {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.WRAPPER_TIMEOUT)
            callback(VastLoadError.VAST_LOADING_TIMED_OUT.format(5000L))
            return null
        } catch (e: Exception) {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.UNDEFINED_ERROR)
            callback(appendLoadContext(VastLoadError.FAILED_TO_REQUEST.format(url, e.message)))
            return null
        }

        val statusCode = response.code
        // Status checks run in order: 404 takes the first branch, 204 the second, and 200 with an
        // empty body the last. Each failure fires every collected error tracker with
        // NO_ADS_VAST_RESPONSE.
        val isValid = if (statusCode / 100 != 2) {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.NO_ADS_VAST_RESPONSE)
            callback(
                appendLoadContext(
                    VastLoadError.FAILED_TO_LOAD_VAST.format(
                        response.code,
                        response.message,
                        response.data ?: response.detail
                    )
                )
            )
            false
        } else if (statusCode == 204) {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.NO_ADS_VAST_RESPONSE)
            callback(appendLoadContext(VastLoadError.VAST_NO_FILL.message))
            false
        } else if (!response.data.isNullOrEmpty()) {
            true
        } else {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.NO_ADS_VAST_RESPONSE)
            callback(
                appendLoadContext(
                    VastLoadError.EMPTY_VAST_RESPONSE_BODY.format(
                        response.code,
                        response.message,
                        response.data ?: response.detail
                    )
                )
            )
            false
        }
        if (!isValid) {
            return null
        }

        val vastDocument: VastDocument
        try {
            // isValid is true only when data is non-null and non-empty, so the non-null assertion
            // holds at this point.
            val xmlString = response.data!!
            // Drops the XML declaration before parsing
            val withoutDeclaration = Regex("<\\?.*\\?>").replaceFirst(xmlString, "")
            val factory = DocumentBuilderFactory.newInstance()
            // Coalescing merges CDATA sections into the adjacent text, so a URL wrapped in CDATA
            // is read as a single text value. Entity references stay as nodes instead of being
            // expanded.
            factory.isCoalescing = true
            factory.isExpandEntityReferences = false
            val builder = factory.newDocumentBuilder()
            val vastDoc: Document = builder.parse(InputSource(StringReader(withoutDeclaration)))
            vastDocument = VastDocument(vastDoc)
        } catch (e: Exception) {
            // Any failure from the parser or from building the VastDocument is reported as
            // XML_PARSING_ERROR.
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.XML_PARSING_ERROR)
            callback(appendLoadContext(VastLoadError.XML_PARSING_ERROR.format(e.message)))
            return null
        }

        val ads = vastDocument.ads
        val adCount = ads.size
        // Ad tags are tried in document order. The first InLine tag returns at once, whether or
        // not it succeeds, so no later tag is tried after it.
        for ((index, adTag) in ads.withIndex()) {
            adTagIndex = index
            // A missing sequence counts as 0, so unsequenced tags and sequence 1 are considered,
            // and every higher sequence is skipped.
            if ((adTag.sequence ?: 0) > 1) {
                continue
            }
            val inLine = adTag.inLine
            if (inLine != null) {
                return loadInLine(inLine, errorTrackers, callback)
            }
            // The top document is at depth 0, so ten nested Wrappers are followed, and the wrapper
            // tag in the eleventh document is refused.
            if (wrapperRedirects >= 10) {
                Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.WRAPPER_LIMIT)
                callback("Wrapper limit reached of 10 redirects. Too many Wrapper responses have been received with no InLine response")
                return null
            }
            // A tag with neither InLine nor Wrapper is skipped.
            val wrapper = adTag.wrapper ?: continue
            // The list size is recorded so that the trackers added by this wrapper, and by any
            // deeper level that failed, can be removed before a later tag is tried.
            val trackersBefore = errorTrackers.size
            errorTrackers.addAll(wrapper.errorTrackers)
            val adTagUri = wrapper.vastAdTagUri
            var result: VastAd? = null
            if (!adTagUri.isNullOrEmpty()) {
                wrapperRedirects++
                result = loadAdChain(adTagUri, errorTrackers, WrapperErrorCallback(index, adCount, callback))
                wrapperRedirects--
            } else {
                // An empty ad tag URI fires GENERAL_WRAPPER_ERROR, and the message goes to the
                // callback only for the last tag.
                Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.GENERAL_WRAPPER_ERROR)
                val message = appendLoadContext(VastLoadError.VAST_AD_TAG_URI_IS_EMPTY.message)
                if (index == vastDocument.ads.size - 1) {
                    callback(message)
                } else {
                    BMALog.w("BMAS", message)
                }
            }
            if (result != null) {
                // Adds the wrapper's trackers to the ad loaded from its redirect
                result.impressionTrackers.addAll(wrapper.impressionTrackers)
                for (creative in wrapper.creatives) {
                    mergeCreative(creative, result)
                }
                addAdVerifications(wrapper, result)
                // If the inner ad has no companions, the wrapper's companions are built. Otherwise
                // each wrapper companion without a resource gives its click and creativeView
                // trackers to every existing companion. For example, 2 inner companions and 1
                // resource-less wrapper companion leave both inner companions with its trackers.
                if (result.companionAds.isEmpty()) {
                    result.companionAds.addAll(createCompanionAds(wrapper.companionAds, errorTrackers, result))
                } else {
                    for (companionAd in result.companionAds) {
                        for (wrapperCompanion in wrapper.companionAds) {
                            if (!wrapperCompanion.hasResource) {
                                companionAd.clickTrackers.addAll(wrapperCompanion.clickTrackers)
                                companionAd.creativeViewTrackers.addAll(
                                    wrapperCompanion.trackingEvents?.creativeViewTrackers ?: emptyList()
                                )
                            }
                        }
                    }
                }
                return result
            }
            // The last ad tag's failed wrapper has reported its cause: nothing more is reported.
            if (index == adCount - 1) return null
            // A later ad tag is tried without the error trackers of this failed wrapper chain.
            errorTrackers.subList(trackersBefore, errorTrackers.size).clear()
        }

        // This point is reached when no tag returned, either because the document has no ad tags
        // or because its last tag was skipped. At the top level the code is VAST_VALIDATION_ERROR
        // with NO_AD_TAGS_PRESENT, and inside a redirect it is NO_ADS_VAST_RESPONSE. The
        // document's own Error tracker fires as well.
        val errorTracker = vastDocument.vastError
        var message = appendLoadContext(VastLoadError.NO_AD_TAGS_PRESENT.message)
        var errorCode = VastErrorCode.VAST_VALIDATION_ERROR
        if (wrapperRedirects > 0) {
            errorCode = VastErrorCode.NO_ADS_VAST_RESPONSE
            message = appendLoadContext(VastLoadError.NO_VAST_RESPONSE.message)
        }
        errorTracker?.fire(errorCode = errorCode)
        Tracker.fireAll(errorTrackers, errorCode = errorCode)
        callback(message)
        return null
    }

    private fun appendLoadContext(msg: String): String {
        // For example, "msg [Wrapper redirects count: 2; Ad tag index: 0]".
        return "$msg [Wrapper redirects count: $wrapperRedirects; Ad tag index: $adTagIndex]"
    }

    suspend fun loadInLine(
        inLine: VastInLine,
        errorTrackers: MutableList<Tracker>,
        callback: (String) -> Unit
    ): VastAd? {
        // Only the first creative of the InLine tag is used, and any others are ignored.
        val ad = VastAd()
        ad.adId = inLine.adId
        ad.impressionTrackers.addAll(inLine.impressionTrackers)
        val creative = inLine.creatives.firstOrNull() ?: run {
            Tracker.fireAll(errorTrackers, adId = inLine.adId, errorCode = VastErrorCode.FILE_NOT_FOUND)
            callback(appendLoadContext(VastLoadError.LINEAR_AD_NOT_FOUND.message))
            return null
        }
        ad.creativeId = creative.id
        if (creative.mediaFiles.isEmpty()) {
            Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.FILE_NOT_FOUND)
            callback(appendLoadContext(VastLoadError.MEDIA_FILES_NOT_FOUND.message))
            return null
        }
        // Files without a url are dropped before selection. If MediaFileSelector resolves nothing,
        // the code falls back to a VPAID file.
        val mediaFiles = creative.mediaFiles.filter { it.url != null }
        val mediaFileUri: Uri? = MediaFileSelector(mediaFiles).resolveUri()
        if (mediaFileUri != null) {
            ad.mediaFileUrl = mediaFileUri.toString()
        } else {
            // Falls back to the VPAID media file that fits the screen best
            val screenWidth = ScreenSize.currentWidth
            val screenHeight = ScreenSize.currentHeight
            val vpaidMediaFile = mediaFiles
                .filter {
                    // A VPAID candidate needs apiFramework exactly "VPAID", a url and a JavaScript
                    // mime type. The candidate with the smallest SizeMatcher.aspectDifference
                    // value is chosen.
                    it.apiFramework == "VPAID" && it.url != null && it.mimeType in VastResource.JAVASCRIPT_TYPES
                }
                .minByOrNull { SizeMatcher.aspectDifference(it.width, it.height, screenHeight, screenWidth) }
            val vpaidCreative = if (vpaidMediaFile != null) VpaidCreative(vpaidMediaFile.url!!) else null
            if (vpaidCreative != null) {
                vpaidCreative.adParameters = creative.adParameters
                ad.mediaFileUrl = vpaidCreative.vpaidUrl
                ad.vpaidCreative = vpaidCreative
            }
        }
        // If media files existed but none had a url, the filtered list is empty, and the load
        // fails with MEDIA_FILE_URI_EMPTY.
        if (mediaFiles.isEmpty()) {
            Tracker.fireAll(
                errorTrackers,
                creativeId = creative.id,
                adId = inLine.adId,
                errorCode = VastErrorCode.FILE_NOT_FOUND
            )
            callback(appendLoadContext(VastLoadError.MEDIA_FILE_URI_EMPTY.message))
            return null
        }
        // On success, the InLine error trackers join the shared list before companions are built,
        // so companion size failures fire them too. The ad then receives every tracker in the
        // list, from both the wrappers and the InLine tag.
        if (ad.mediaFileUrl != null) {
            ad.clickThroughUrl = creative.clickThrough
            mergeCreative(creative, ad)
            errorTrackers.addAll(inLine.errorTrackers)
            ad.companionAds.addAll(createCompanionAds(inLine.companionAds, errorTrackers, ad))
            ad.errorTrackers.addAll(errorTrackers)
            addAdVerifications(inLine, ad)
            return ad
        }
        // This is reached when media files have urls but none can be selected and no VPAID file
        // fits. The message lists the mime types of every media file, including those without a
        // url.
        Tracker.fireAll(
            errorTrackers,
            creativeId = creative.id,
            adId = inLine.adId,
            errorCode = VastErrorCode.WRONG_AD_TYPE_ERROR
        )
        val mediaTypes = creative.mediaFiles.map { it.mimeType }.joinToString(", ")
        callback(appendLoadContext(VastLoadError.UNSUPPORTED_MEDIA_FILES.format(mediaTypes)))
        return null
    }

    // Builds the icon from the last resource type that yields a usable resource
    fun createIcon(vastIcon: VastIcon, ad: VastAd, useDefaultSize: Boolean): Icon? {
        var icon: Icon? = null
        for (type in VastResource.ResourceType.values()) {
            val resources = vastIcon.resources
            // useDefaultSize forces 20x20. Otherwise the declared size is used, and a missing
            // dimension becomes 20.
            val width = if (!useDefaultSize) vastIcon.width ?: 20 else 20
            val height = if (!useDefaultSize) vastIcon.height ?: 20 else 20
            var creativeType = VastResource.CreativeType.NONE
            // A static resource is accepted only when its creativeType is an image or JavaScript
            // type, and a supported static resource that is not an image is marked JAVASCRIPT.
            // Html and iframe resources keep CreativeType NONE.
            val url = when (type.ordinal) {
                0 -> resources.htmlResource
                1 -> {
                    val mimeType = resources.creativeType
                    val supported = mimeType in VastResource.IMAGE_TYPES || mimeType in VastResource.JAVASCRIPT_TYPES
                    creativeType = if (mimeType in VastResource.IMAGE_TYPES) {
                        VastResource.CreativeType.IMAGE
                    } else {
                        VastResource.CreativeType.JAVASCRIPT
                    }
                    if (supported) resources.staticResource else null
                }
                2 -> resources.iframeResource
                else -> null
            }
            if (url != null) {
                val resource = IconResource(
                    url,
                    type,
                    creativeType,
                    width,
                    height,
                    vastIcon.xPosition,
                    vastIcon.yPosition
                )
                // A missing offset or duration becomes -1. Because icon is reassigned on each
                // type, an icon with both html and iframe resources ends up with the iframe
                // resource.
                icon = Icon(
                    vastIcon.offset ?: -1,
                    vastIcon.duration ?: -1,
                    resource,
                    vastIcon.iconClickTrackers,
                    vastIcon.iconClickThrough,
                    vastIcon.iconViewTrackers,
                    ad
                )
            }
        }
        return icon
    }

    // Companion ads smaller than 300x250 are rejected
    fun createCompanionAds(
        companionAds: List<CompanionEntry>,
        errorTrackers: List<Tracker>,
        ad: VastAd
    ): ArrayList<VastCreative> {
        // The first pass filters companions by size. The second pass yields up to one creative per
        // resource type for each valid companion, grouped by type: all html creatives come first,
        // then static, then iframe. For example, a 300x250 companion with static and iframe
        // resources and a rejected 728x90 companion give 2 creatives.
        val result = ArrayList<VastCreative>()
        val validCompanions = ArrayList<CompanionEntry>()
        for (companion in companionAds) {
            val width = companion.width
            val height = companion.height
            if (width != null && height != null && width >= 300 && height >= 250) {
                validCompanions.add(companion)
            } else {
                // Every undersized or unsized companion fires all error trackers again, so three
                // rejected companions fire them three times.
                Tracker.fireAll(errorTrackers, errorCode = VastErrorCode.UNABLE_TO_DISPLAY_COMPANION)
                BMALog.w(
                    "BMAS",
                    appendLoadContext(
                        VastLoadError.WRONG_COMPANION_AD_SIZE.format(300, 250, companion.width, companion.height)
                    )
                )
            }
        }
        for (type in VastResource.ResourceType.values()) {
            for (companion in validCompanions) {
                val resources = companion.staticResource
                // Only companions with non-null width and height were added to validCompanions, so
                // these assertions hold.
                val width = companion.width!!
                val height = companion.height!!
                var creativeType = VastResource.CreativeType.NONE
                val url = when (type.ordinal) {
                    0 -> resources.htmlResource
                    1 -> {
                        val mimeType = resources.creativeType
                        val supported =
                            mimeType in VastResource.IMAGE_TYPES || mimeType in VastResource.JAVASCRIPT_TYPES
                        creativeType = if (mimeType in VastResource.IMAGE_TYPES) {
                            VastResource.CreativeType.IMAGE
                        } else {
                            VastResource.CreativeType.JAVASCRIPT
                        }
                        if (supported) resources.staticResource else null
                    }
                    2 -> resources.iframeResource
                    else -> null
                }
                if (url == null) {
                    continue
                }
                val resource = CompanionResource(url, type, creativeType, width, height)
                // toMutableList gives each creative its own list, and the wrapper merge in
                // loadAdChain later appends to that list.
                val creativeViewTrackers = companion.trackingEvents?.creativeViewTrackers ?: emptyList()
                result.add(
                    VastCreative(
                        width,
                        height,
                        resource,
                        companion.clickThroughUrl,
                        companion.clickTrackers,
                        creativeViewTrackers.toMutableList(),
                        ad
                    )
                )
            }
        }
        return result
    }

    // Reports the error only for the last ad tag, otherwise logs it
    private class WrapperErrorCallback(
        private val tagIndex: Int,
        private val tagCount: Int,
        private val callback: (String) -> Unit
    ) : (String) -> Unit {
        /**
         * Index and count are fixed when the callback is built, and each redirect level wraps the
         * callback again. A message from deep in the chain therefore reaches the caller only if
         * every level's tag was the last one in its document.
         */
        override fun invoke(msg: String) {
            if (tagIndex == tagCount - 1) {
                callback(msg)
                return
            }
            BMALog.w("BMAS", "$msg")
        }
    }
}
