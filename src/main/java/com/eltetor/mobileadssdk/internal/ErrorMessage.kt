/*
 * Lists the SDK's error texts as enum constants, each holding a message template with format
 * placeholders such as %d, %s and %b. Callers fill a template through format, which falls back to
 * the raw template when formatting fails, so some error text is always produced. VastLoadError is
 * an alias for the same enum.
 */
package com.eltetor.mobileadssdk.internal

import android.os.Build

/** The VAST parser's name for the same messages. */
internal typealias VastLoadError = ErrorMessage

/**
 * Each message is a String.format pattern whose placeholders decide how many arguments, and of
 * which types, format expects; constants without placeholders need none.
 */
internal enum class ErrorMessage(val message: String) {
    LOADING_TIMED_OUT("Loading timed out after: %dms"),
    NOT_INITIALIZED("Examplesoft SDK is not initialized. Call EltetorMobileAds.initialize()"),
    AD_MUST_BE_LOADED_FIRST("Ad must be loaded first"),
    /**
     * The SDK level is concatenated in when the enum is first initialized, so this message holds
     * the device's level as fixed text rather than a placeholder.
     */
    API_NOT_SUPPORTED(
        "Android API " + Build.VERSION.SDK_INT +
                " is not supported. Minimum supported API level is 21"
    ),
    VAST_URL_NULL("VAST URL is null"),
    AD_PARSE_ERROR("Ad parse error"),
    /**
     * Takes an int response code and then a message string, e.g. format(204, "No Content") gives
     * "No ads available. Response code: 204; Message: No Content".
     */
    NO_ADS_AVAILABLE("No ads available. Response code: %d; Message: %s"),
    BAD_RESPONSE("Response code: %d; Message: %s"),
    VAST_LOADING_TIMED_OUT("VAST loading timed out after %dms"),
    FAILED_TO_REQUEST("Failed to request %s Error: %s"),
    XML_PARSING_ERROR("XML parsing error: %s"),
    VAST_AD_TAG_URI_IS_EMPTY("Wrapper's <VASTAdTagURI> is empty"),
    FAILED_TO_LOAD_VAST("Failed to load VAST XML. Response code: %d; Response message: %s; Response body: %s"),
    VAST_NO_FILL("No Fill. Response code: 204"),
    EMPTY_VAST_RESPONSE_BODY("Failed to load VAST XML. Response body is missing. Response code: %d; Response message: %s; Response body: %s"),
    NO_AD_TAGS_PRESENT("VAST XML doesn't contain any <Ad> tags"),
    NO_VAST_RESPONSE("No VAST response after one or more Wrappers"),
    MEDIA_FILES_NOT_FOUND("Media files not found"),
    MEDIA_FILE_URI_EMPTY("Media file URI is empty"),
    UNSUPPORTED_MEDIA_FILES("Received unsupported media files. List of received mimeTypes: (%s)"),
    LINEAR_AD_NOT_FOUND("Linear ad not found"),
    /**
     * Expects four ints in order: min width, min height, companion width, companion height.
     */
    WRONG_COMPANION_AD_SIZE("Unable to display companion ad. Min allowed width is %d and min allowed height is %d but companion width is %d and height is %d"),
    MEDIA_URL_AND_VPAID_MISSING("Internal error. AdData doesn't contain media url and vpaid ad is null"),
    CLICK_URL_IS_EMPTY("Click url is null or empty: %s"),
    MEDIA_URL_MISSING("Internal error. AdData media file uri is null"),
    VPAID_IS_NULL("Internal error. VPAID ad view is null"),
    AD_IDENTIFIER_EXTRA_MISSING("Internal error. Couldn't get adIdentifier extra"),
    UNIT_ID_EXTRA_MISSING("Internal error. Couldn't get unitId extra"),
    IMPROPERLY_ENCODED_URL("Url is improperly encoded: %s"),
    DATADOG_LOGGER_NOT_INITIALIZED("DataDog Logger not initialized"),
    UNABLE_TO_GET_SYSTEM_USER_AGENT("Unable to get system user agent"),
    UNABLE_TO_GET_WEB_VIEW_USER_AGENT("Unable to get webView user agent. Defaulting to the system user agent"),
    COULD_NOT_GET_AD_DATA("Internal error. Couldn't get adData from cache"),
    /**
     * Under %b, a null argument renders as false, a Boolean as its value, and any other argument
     * as true.
     */
    FAILED_TO_GET_AD_ID("Failed to get Advertising ID. IsLimitAdTrackingEnabled: %b; adInfo.id != null: %b"),
    FAILED_TO_CONNECT_TO_AD_ID_PROVIDER("Failed to connect to Advertising ID provider. %s"),
    VPAID_START_TIMED_OUT("VPAID startAd() timed out after %dms"),
    UNSUPPORTED_VPAID_VERSION("Unsupported VPAID version: %s"),
    PAGE_LOADING_TIMED_OUT("Page loading timed out after: %dms"),
    CANNOT_STARTED_STARTED_VPAID("Cannot start already started VPAID"),
    CANNOT_SHOW_STOPPED_VAPID("Cannot show already stopped VPAID"),
    COULD_NOT_DOWNLOAD_IMAGE("Couldn't download image. Response code: %d; Message: %s"),
    IMAGE_DOWNLOADING_TIMED_OUT("Image downloading timed out after %dms"),
    COULD_NOT_DECODE_IMAGE("Couldn't decode image: %s"),
    VAST_RESOURCE_LOADING_TIMED_OUT("Vast resource loading timed out after %dms"),
    VPAID_AUTO_START_ERROR("VPAID started autoplaying in the background, killing the ad (received AdStarted event before invoking startAd())"),
    FAILED_TO_PARSE_TRACKER_OFFSET("Failed to parse VAST progress tracker offset: \"%s\""),
    COULD_NOT_GET_APP_VERSION("Couldn't get app version"),
    DATADOG_NOT_INITIALIZED("DataDog NOT initialized"),
    FAILED_TO_QUERY_DOWNLOADS("Failed to query downloads"),
    FAILED_TO_READ_LOG_FLAG("Failed to read debug log flag"),
    COULD_NOT_DOWNLOAD_VIDEO("Couldn't download video %s"),
    VAST_TIME_PARSE_ERROR("VAST time parse error");

    /**
     * Spreads args into String.format; a wrong count or type, e.g. LOADING_TIMED_OUT.format("x")
     * where %d needs a number, throws, is logged through ErrorLogger, and the unformatted template
     * is returned. Extra arguments are ignored without error.
     */
    fun format(vararg args: Any?): String = try {
        message.format(*args)
    } catch (e: Exception) {
        ErrorLogger.log(e, "BMAS", e)
        message
    }
}
