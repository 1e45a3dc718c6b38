/*
 * Turns a tap point into a click on an ad web view, passing the point to its touch listener only
 * while it is not redirecting.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.Point

internal class PointClickHandler(private val view: AdWebView) : (Point) -> Unit {
    override fun invoke(point: Point) {
        if (!view.redirecting) {
            view.touchListener(null, point)
        }
        view.performClick()
    }
}
