package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent

/**
 * Factory for creating [GestureDetector] instances that detect single taps.
 *
 * A tap is handled in one of two ways
 * 1. By a block that receives the tap's raw screen position
 * 2. By a [PointClickHandler]
 *
 */
internal object GestureDetectorFactory {
    /**
     * The raw coordinates are screen-absolute and rounded half up, so 120.5 becomes 121.
     */
    fun createTapDetector(context: Context, action: (point: Point) -> Unit): GestureDetector {
        return GestureDetector(context, object : SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                action(Point((e.rawX + 0.5f).toInt(), (e.rawY + 0.5f).toInt()))
                return true
            }

            // Returning true claims the down event. If it returned false and the caller passed
            // that back from onTouchEvent, the rest of the gesture, tap-up included, would not
            // arrive.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })
    }

    /**
     * Same tap detection, with the handling done by TapGestureListener.
     */
    fun createTapDetector(
        context: Context,
        action: PointClickHandler
    ): GestureDetector {
        return GestureDetector(context, TapGestureListener(action))
    }
}
