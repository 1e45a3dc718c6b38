/*
 * Scores how well a video rendition fits a target size, where a higher score is better and zero
 * means unusable. scoreCandidate divides a format weight by one plus an aspect-and-width mismatch
 * plus a penalty for id values outside 700 to 1500. Each helper computes one of these terms.
 */
package com.eltetor.mobileadssdk.internal

import kotlin.math.abs

internal object SizeMatcher {
    val SUPPORTED_VIDEO_TYPES = listOf(
        "video/3gpp",
        "video/mp4",
        "video/x-matroska",
        "video/mp2t",
        "video/webm",
        "application/x-mpegURL"
    )

    fun scoreCandidate(
        size1width: Int,
        size1height: Int,
        size2height: Int,
        size2width: Int,
        mimeType: String?,
        id: Int?
    ): Double =
        if (size1width == 0 || size1height == 0 || size2height == 0 || size2width == 0) 0.0
        else {
            val aspectDiff = aspectDifference(size1width, size1height, size2height, size2width)
            val idPenalty = idDistance(id)
            val mimeScore = mimeScore(mimeType)
            // For an mp4 with an exact size match and id 500, the penalty is min(200/700,
            // 1000/1500) ≈ 0.286, giving 1.5 / 1.286 ≈ 1.17.
            mimeScore / (aspectDiff + 1 + idPenalty)
        }
    private fun mimeScore (
        mimeType: String?
    ) = when {
        // mp4 matches ignoring case, while the other types must match the list exactly. A null
        // mimeType scores 0.0.
        mimeType.equals("video/mp4", true) -> 1.5
        SUPPORTED_VIDEO_TYPES.contains(mimeType) -> 1.0
        else -> 0.0
    }

    internal fun aspectDifference(
        size1width: Int,
        size1height: Int,
        size2height: Int,
        size2width: Int
    ): Double {
        // Example: screen 1920 high and 1080 wide, video 1080x1920, gives a = 0 and b = 0.
        val a = abs(size2width.toDouble() / size2height - size1width.toDouble() / size1height)
        // The width difference is relative to the target width: a target 1080 wide and a video 720
        // wide give b ≈ 0.333.
        val b = abs((size2width.toDouble() - size1width.toDouble()) / size2width)
        return a + b
    }

    private fun idDistance(id: Int?): Double {
        // A null or negative id counts as 0, which gives a penalty of min(1, 1) = 1.0.
        return ((id ?: 0).takeIf { it >= 0 } ?: 0).let {
            if ( it in 700..1500 )
                0.0
            else minOf(
                abs(it - 700.0) / 700,
                abs(1500 - it.toDouble()) / 1500
            )
        }
    }
}
