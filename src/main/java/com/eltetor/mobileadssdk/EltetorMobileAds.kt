package com.eltetor.mobileadssdk

import android.content.Context
import com.eltetor.mobileadssdk.internal.SdkInitializer

/**
 * Entry point of the SDK: initialization and the SDK version.
 */
object EltetorMobileAds {
    /**
     * Starts SDK initialization and returns at once. The listener hears INITIALIZING on the
     * caller's thread, then INITIALIZED_SUCCESS or INITIALIZED_FAILURE on the main thread.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        apiKey: String,
        adapterVersion: String,
        adapterName: String,
        listener: OnCompletionListener? = null,
    ) {
        SdkInitializer.initialize(context, apiKey, adapterVersion, adapterName, listener)
    }

    @JvmStatic
    fun getVersion(): String = "2.0.0"

    enum class InitializationStatus {
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE,
        INITIALIZING
    }

    fun interface OnCompletionListener {
        fun onComplete(status: InitializationStatus, message: String?)
    }
}
