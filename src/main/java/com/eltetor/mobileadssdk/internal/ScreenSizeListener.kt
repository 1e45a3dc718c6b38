package com.eltetor.mobileadssdk.internal

import android.graphics.Point

/**
 * Listener that ignores every call.
 */
internal object ScreenSizeListener : (String?, Point?) -> Unit {
    /**
     * Both arguments are discarded, so calling this has no effect.
     */
    override fun invoke(tag: String?, point: Point?) {
    }
}
