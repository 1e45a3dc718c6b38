package com.eltetor.mobileadssdk.internal

import android.graphics.Point

class PointClickHandler(private val view: AdWebView) : (Point) -> Unit {
    override fun invoke(point: Point) {
        if (!view.redirecting) {
            view.touchListener(null, point)
        }
        view.performClick()
    }
}
