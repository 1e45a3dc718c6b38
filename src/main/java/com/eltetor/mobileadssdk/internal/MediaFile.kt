package com.eltetor.mobileadssdk.internal

import android.net.Uri
import org.w3c.dom.Node

/**
 * Represents a media file in VAST.
 */
internal class MediaFile(mediaFileNode: Node) {
    /** Video width in pixels as per VAST specification */
    val width: Int

    /** Video height in pixels as per VAST specification */
    val height: Int

    /** MIME type (e.g., video/mp4, video/quicktime) as per VAST specification */
    val mimeType: String?

    /** Media file URL, taken from the node's text */
    val url: String?

    /** Parsed URI for the media file */
    val uri: Uri?

    /** Bitrate, or the average of minBitrate and maxBitrate when only a range is given */
    val bitrate: Int?

    /** API framework identifier as per VAST specification */
    val apiFramework: String?

    init{
        // A missing attribute gives 0. A non-numeric one makes toInt throw, which aborts
        // construction.
        width = XmlNodeUtils.getAttributeValue(mediaFileNode, "width")?.toInt() ?: 0
        height = XmlNodeUtils.getAttributeValue(mediaFileNode, "height")?.toInt() ?: 0
        mimeType = XmlNodeUtils.getAttributeValue(mediaFileNode, "type")
        url = XmlNodeUtils.getNodeText(mediaFileNode)
        // uri is null exactly when url is null.
        uri = if (url != null) {
            Uri.parse(url)
        } else {
            null
        }
        // bitrate wins. Otherwise the range midpoint is used, for example min 500 and max 1500
        // give 1000. With one bound only, that bound is used; with none, null.
        bitrate = XmlNodeUtils.getAttributeValue(mediaFileNode, "bitrate")?.toInt()
            ?: XmlNodeUtils.getAttributeValue(mediaFileNode, "minBitrate")?.toInt()?.let { min ->
                XmlNodeUtils.getAttributeValue(mediaFileNode, "maxBitrate")?.toInt()?.let { max ->
                    (max + min) / 2
                } ?: min
            } ?: XmlNodeUtils.getAttributeValue(mediaFileNode, "maxBitrate")?.toInt()
            apiFramework = XmlNodeUtils.getAttributeValue(mediaFileNode, "apiFramework")

    }
}
