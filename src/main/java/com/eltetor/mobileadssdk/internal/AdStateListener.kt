package com.eltetor.mobileadssdk.internal

interface AdStateListener : AdPresenter {
    fun onComplete()
    fun onStateChanged(oldState: Int, newState: Int)
    fun onRelease()
}
