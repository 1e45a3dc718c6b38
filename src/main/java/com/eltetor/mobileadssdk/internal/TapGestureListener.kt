/*
 * Reports confirmed single taps as screen coordinates rounded to whole pixels, so 12.6 becomes 13.
 * Returning true from onDown lets the detector go on to confirm the tap.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent

internal class TapGestureListener(
    private val onTap: (Point) -> Unit,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val point =
            Point(
                (e.rawX + 0.5f).toInt(),
                (e.rawY + 0.5f).toInt(),
            )

        onTap(point)

        return true
    }
}
