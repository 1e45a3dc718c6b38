package com.eltetor.mobileadssdk.internal

import android.graphics.Point

/**
 * Listener that ignores every call.
 */
internal object NoOpClickListener : (String?, Point?) -> Unit {
    /**
     * Both arguments are discarded, so calling this has no effect.
     */
    override fun invoke(url: String?, point: Point?) {
    }
}
