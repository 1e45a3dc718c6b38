/*
 * Builds the macro map for one ad request URL. Fixed values go in at construction, then the init
 * block adds each optional value only when its input is known, so a missing key means unknown
 * rather than empty. Every instance draws a fresh cache buster and timestamp, and DimensionUtils
 * turns pixel sizes and click points into dp first.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.location.LocationManager
import com.eltetor.mobileadssdk.internal.DimensionUtils.pxToDp

/**
 * Collects the macro values for a VAST ad request URL.
 *
 * Each value is stored under its [MacroKey]; optional values are only added when they are known.
 */

internal class AdRequestBuilder(
    val url: String,
    universalAdId: String?,
    adServingId: String?,
    playhead: Int?,
    assetUri: String?,
    isSkippable: Boolean?,
    isFullscreen: Boolean?,
    isMuted: Boolean?,
    width: Int?,
    height: Int?,
    reason: Int,
    errorCode: ErrorCode?,
    clickPosition: Point?
) {
    /**
     * Map of macro keys to their replacement values.
     * Initialized with common values used across ad requests.
     */
    val params: MutableMap<MacroKey, String> = mutableMapOf(
            MacroKey.CACHEBUSTING to generateCacheBuster(),
            MacroKey.TIMESTAMP to TimeFormat.now(),
            MacroKey.APPBUNDLE to SdkInitializer.appBundle,
            MacroKey.PAGEURL to "0",
            MacroKey.OMIDPARTNER to "ExamplePartner/2.0.0",
            MacroKey.LIMITADTRACKING to if (SdkInitializer.adIdZero) "1" else "0",
            MacroKey.APIFRAMEWORKS to "2,7",
            MacroKey.CLICKTYPE to "1",
            MacroKey.EXTENSIONS to "AdVerifications",
            MacroKey.MEDIAMIME to listOf(
                    SizeMatcher.SUPPORTED_VIDEO_TYPES,
                    VastResource.JAVASCRIPT_TYPES
            ).flatten().joinToString (","),
            MacroKey.VASTVERSIONS to "3,6,7,8,11,12,13,14"
        )

    init {
        try {
            val cm = SdkInitializer.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val loc = cm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // Only the last GPS_PROVIDER fix is read; with no fix, LATLONG is left out.
            if (loc != null) {
                params[MacroKey.LATLONG] = "${loc.latitude},${loc.longitude}"
            }
        } catch (e: Throwable) {
           // The location is optional, so any failure is ignored
        }

        // IFA and IFATYPE are always set together or not at all.
        if (SdkInitializer.aaid != "00000000-0000-0000-0000-000000000000") {
            params[MacroKey.IFA] = SdkInitializer.aaid
            params[MacroKey.IFATYPE] = "aaid"
        }
        // The value "unknown" is handled like null, so the key is left out.
        if (universalAdId != null && universalAdId != "unknown") params[MacroKey.UNIVERSALADID] = universalAdId
        if (adServingId != null) params[MacroKey.ADSERVINGID] = adServingId
        if (playhead != null) {
            // Both playhead macros get the same formatted string.
            val playheadString = TimeFormat.formatMillis(playhead)
            params[MacroKey.CONTENTPLAYHEAD] = playheadString
            params[MacroKey.ADPLAYHEAD] = playheadString
        }
        if (assetUri != null) params[MacroKey.ASSETURI] = assetUri

        // mute and icon are always listed, so skippable plus fullscreen gives
        // "mute,icon,skip,fullscreen".
        val playerCapabilities: MutableList<String> = mutableListOf("mute", "icon")
        if(isSkippable == true) playerCapabilities.add("skip")
        if(isFullscreen == true) playerCapabilities.add("fullscreen")
        params[MacroKey.PLAYERCAPABILITIES] = playerCapabilities.joinToString(",")

        val inventoryState: MutableList<String> = mutableListOf()
        if (isSkippable == true) inventoryState.add("skippable")
        // INVENTORYSTATE is only ever "skippable" or absent.
        if (inventoryState.isNotEmpty()) params[MacroKey.INVENTORYSTATE] = inventoryState.joinToString(",")


        val playerState: MutableList<String> = mutableListOf()
        if (isMuted == true) playerState.add("muted")
        if (isFullscreen == true) playerState.add("fullscreen")
        // Muted plus fullscreen gives "muted,fullscreen"; with neither, the key is left out.
        if (playerState.isNotEmpty()) params[MacroKey.PLAYERSTATE] = playerState.joinToString(",")

        // Both sides are needed; at density 2, 1080 by 1920 px becomes "540,960".
        if (width != null && height != null) {
            val widthDp = pxToDp(width)
            val heightDp = pxToDp(height)
            params[MacroKey.PLAYERSIZE] = "$widthDp,$heightDp"
        }

        // A reason of 0 adds no REASON key.
        if (reason != 0) params[MacroKey.REASON] = ReasonCodes.describe(reason)
        if (errorCode != null) params[MacroKey.ERRORCODE] = errorCode.errorCode
        // The position is in dp like PLAYERSIZE, so at density 2 a click at (300, 500) px gives
        // "150,250".
        if (clickPosition != null) {
            val x = pxToDp(clickPosition.x)
            val y = pxToDp(clickPosition.y)
            params[MacroKey.CLICKPOS] = "$x,$y"
        }
    }

    companion object {

        fun generateCacheBuster(): String {
            // The value always has eight digits, and both ends of the range can be drawn.
            return (10000000..99999999).random().toString()
        }
    }

}
