/*
 * Shows an image that is loaded in the background when a url is given, and turns taps into a point
 * callback followed by a normal click.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ClickableImageView(context: Context, url: String?) : ImageView(context) {
    /**
     * Defaults to a no-op, so callers may leave it unset.
     */
    var imageOnTouchListener: (point: Point) -> Unit = NoOpPointListener
    var errorListener: (errorMsg: String) -> Unit = IgnoreString

    init {
        if (url != null) {
            // Loading runs on the IO dispatcher so the constructor returns without waiting; a null
            // url leaves the view without an image.
            CoroutineScope(Dispatchers.IO).launch {
                ImageLoadCoroutine(10000L, this@ClickableImageView, url).load()
            }
        }
        scaleType = ScaleType.FIT_CENTER
        GestureDetectorFactory.createTapDetector(context) { point ->
            imageOnTouchListener(point)
            // Calling performClick after the point callback lets any OnClickListener set on this
            // view run as well.
            performClick()
        }.also { gestureDetector ->
            setOnTouchListener { v, event ->
                handleTouch(
                    gestureDetector,
                    v,
                    event
                )
            }
        }
    }

    companion object {
        /**
         * Passes every touch event to the tap detector and returns its result as the touch
         * listener's consumed flag.
         */
        private fun handleTouch(gestureDetector: GestureDetector, v: View?, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }
    }
}
