/*
 * Holds one parsed creative with its resource, trackers and parent ad, and scores how well it fits
 * a display. The score starts from a weight chosen by resource type and falls as the size mismatch
 * grows.
 */
package com.eltetor.mobileadssdk.internal

import kotlin.NoWhenBranchMatchedException

internal class VastCreative(
    private val width: Int,
    private val height: Int,
    val vastResource: VastResource,
    val sourceUrl: String?,
    val clickTrackers: MutableList<Tracker>,
    val creativeViewTrackers: MutableList<Tracker>,
    val parentAdData: VastAd
) {

    fun computeScale(displayHeight: Int, displayWidth: Int): Double {
        // Any zero size, on either the creative or the display side, scores 0.0 without consulting
        // SizeMatcher.
        if (width == 0 || height == 0 || displayHeight == 0 || displayWidth == 0) return 0.0

        val videoDiff =
            SizeMatcher.aspectDifference(width, height, displayHeight, displayWidth)

        // Weights follow the declaration order of the resource type enums.
        val scale = when (vastResource.type.ordinal) {
            0 -> 1.2
            1 -> when (vastResource.staticResourceType.ordinal) {
                0 -> 0.0
                1 -> 0.8
                2 -> 1.0
                else -> throw NoWhenBranchMatchedException()
            }
            2 -> 1.0
            else -> throw NoWhenBranchMatchedException()
        }

        // For example, weight 1.2 with an aspect difference of 0.5 gives 1.2 / 1.5 = 0.8, while a
        // difference of 0 keeps the full weight.
        return scale / (1.0 + videoDiff)
    }
}
