package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * The size is captured once, on first access to the object, in pixels. Later display changes are
 * not picked up.
 */
object ScreenSize {
    /** Screen width in pixels */
    var screenWidth: Int = 0

    /** Screen height in pixels */
    var screenHeight: Int = 0

    init {
        val wm = SdkInitializer.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // currentWindowMetrics exists only from API 30. Older versions read the default display's
        // real metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            screenWidth = bounds.width()
            screenHeight = bounds.height()
        } else {
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            display.getRealMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }
        // The getters below read these two as the landscape size, so the longer side is kept as
        // the width whatever the orientation at this first access.
        if (screenWidth < screenHeight) screenWidth = screenHeight.also { screenHeight = screenWidth }
    }

    /**
     * The result depends on the orientation at call time, not at init time.
     */
    val currentWidth: Int
        get()  {
            val orientation = SdkInitializer.applicationContext.resources.configuration.orientation
            return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth
            } else {
                screenHeight
            }
        }

    val currentHeight: Int
        get() {
            val orientation = SdkInitializer.applicationContext.resources.configuration.orientation
            return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenHeight
            } else {
                screenWidth
            }
        }
}
