/*
 * Converts between dp and px using the application's display density.
 */
package com.eltetor.mobileadssdk.internal

internal object DimensionUtils {
    fun dpToPx(dp: Int): Int {
        val density = SdkInitializer.applicationContext.resources.displayMetrics.density
        // Adding 0.5 then truncating rounds the result, so 10 dp at density 2.625 gives 26.75 and
        // then 26.
        return (dp * density + 0.5f).toInt()
    }


    fun pxToDp(px: Int): Int {
        val density = SdkInitializer.applicationContext.resources.displayMetrics.density
        return (px / density + 0.5f).toInt()
    }
}
