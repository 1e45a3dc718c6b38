package com.eltetor.mobileadssdk.internal

import android.graphics.Point

/**
 * Forwards a click's URL and screen position to the wrapped callback.
 */
internal class ClickCallbackAdapter(private val callback: (String?, Point?) -> Unit) : (String?, Point?) -> Unit {

    /**
     * Passes both arguments through unchanged. position may be null.
     */
    override fun invoke(url: String?, position: Point?) {
        callback.invoke(url, position)
    }
}
