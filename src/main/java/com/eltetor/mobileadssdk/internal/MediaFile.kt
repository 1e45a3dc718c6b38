package com.eltetor.mobileadssdk.internal

import android.net.Uri
import com.eltetor.mobileadssdk.internal.XmlNodeUtils.getAttributeValue
import com.eltetor.mobileadssdk.internal.XmlNodeUtils.getNodeText
import org.w3c.dom.Node

/**
 * Represents a media file in VAST.
 */
class MediaFile(mediaFileNode: Node) {
    /** Video width in pixels as per VAST specification */
    val width: Int

    /** Video height in pixels as per VAST specification */
    val height: Int

    /** MIME type (e.g., video/mp4, video/quicktime) as per VAST specification */
    val mimeType: String?

    /** Media file URL, taken from the node's text */
    val url: String?

    /** Parsed URI for the media file */
    val mediaUri: Uri?

    /** Bitrate, or the average of minBitrate and maxBitrate when only a range is given */
    val bitrate: Int?

    /** API framework identifier as per VAST specification */
    val apiFramework: String?

    init{
        // A missing attribute gives 0. A non-numeric one makes toInt throw, which aborts
        // construction.
        width = getAttributeValue(mediaFileNode, "width")?.toInt() ?: 0
        height = getAttributeValue(mediaFileNode, "height")?.toInt() ?: 0
        mimeType = getAttributeValue(mediaFileNode, "type")
        url = getNodeText(mediaFileNode)
        // mediaUri is null exactly when url is null.
        mediaUri = if (url != null) {
            Uri.parse(url)
        } else {
            null
        }
        // bitrate wins. Otherwise the range midpoint is used, for example min 500 and max 1500
        // give 1000. With one bound only, that bound is used; with none, null.
        bitrate = getAttributeValue(mediaFileNode, "bitrate")?.toInt()
            ?: getAttributeValue(mediaFileNode, "minBitrate")?.toInt()?.let { min ->
                getAttributeValue(mediaFileNode, "maxBitrate")?.toInt()?.let { max ->
                    (max + min) / 2
                } ?: min
            } ?: getAttributeValue(mediaFileNode, "maxBitrate")?.toInt()
            apiFramework = getAttributeValue(mediaFileNode, "apiFramework")

    }
}
