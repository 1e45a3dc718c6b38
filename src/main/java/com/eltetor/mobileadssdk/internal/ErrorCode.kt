package com.eltetor.mobileadssdk.internal

internal typealias VastErrorCode = ErrorCode

/**
 * VAST error codes, sent in the ERRORCODE macro of error trackers.
 */
internal enum class ErrorCode(val code: Int) {
    XML_PARSING_ERROR(100),
    VAST_VALIDATION_ERROR(101),
    WRONG_AD_TYPE_ERROR(200),
    GENERAL_WRAPPER_ERROR(300),
    WRAPPER_TIMEOUT(301),
    WRAPPER_LIMIT(302),
    NO_ADS_VAST_RESPONSE(303),
    FILE_NOT_FOUND(401),
    MEDIA_FILE_DISPLAY_ERROR(405),
    UNABLE_TO_DISPLAY_COMPANION(601),
    UNABLE_TO_FETCH_COMPANION(603),
    UNDEFINED_ERROR(900),
    VPAID_ERROR(901);

    /** The code as the macro carries it. */
    val errorCode get() = code.toString()
}
