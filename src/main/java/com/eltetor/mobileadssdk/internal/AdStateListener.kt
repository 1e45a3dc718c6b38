/*
 * Extends AdPresenter with callbacks for completion, state changes carrying a position and close
 * delay, and release.
 */
package com.eltetor.mobileadssdk.internal

internal interface AdStateListener : AdPresenter {
    fun onComplete()
    fun onStateChanged(position: Int, closeDelay: Int)
    fun onRelease()
}
