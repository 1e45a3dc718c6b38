/*
 * Reports a failed initialization, with its stored message, to an optional listener; a null
 * listener means nothing happens.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.EltetorMobileAds

internal class InitFailureNotifier(
    private val listener: EltetorMobileAds.OnCompletionListener?,
    private val message: String
) {

    fun notifyFailure() {
        listener?.onComplete(EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE, message)
    }
}
