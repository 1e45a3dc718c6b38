package com.eltetor.mobileadssdk.internal

/**
 * Macros filled in tracking URLs. Each name is the VAST 4 macro name: [AdRequestBuilder] sets the
 * value and the tracker replaces "[NAME]" with it.
 */
internal enum class MacroKey {
    CACHEBUSTING,
    TIMESTAMP,
    APPBUNDLE,
    PAGEURL,
    OMIDPARTNER,
    LIMITADTRACKING,
    APIFRAMEWORKS,
    CLICKTYPE,
    EXTENSIONS,
    MEDIAMIME,
    VASTVERSIONS,
    LATLONG,
    IFA,
    IFATYPE,
    UNIVERSALADID,
    ADSERVINGID,
    CONTENTPLAYHEAD,
    ADPLAYHEAD,
    ASSETURI,
    PLAYERCAPABILITIES,
    INVENTORYSTATE,
    PLAYERSTATE,
    PLAYERSIZE,
    REASON,
    ERRORCODE,
    CLICKPOS
}
