/*
 * Process-wide holders: getInstance() returns one shared SdkServices, AppContextHolder has one
 * shared instance, and two objects keep settable platform and display values, all null until set
 * except density.
 */
package com.eltetor.mobileadssdk.internal

import android.app.UiModeManager
import android.content.Context
import android.view.WindowManager

/** Holds the DeviceObserver that SdkSetupTask builds and OmAdSession.start() starts. */
internal class SdkServices {
    var deviceObserver: DeviceObserver? = null

    companion object {
        /**
         * Created with the companion, so every getInstance() call returns this same object.
         */
        private val instance = SdkServices()

        fun getInstance() = instance
    }
}

internal class TimeKeeper

internal object PlatformState {
    var uiModeManager: UiModeManager? = null
}

internal object DisplayState {
    var density = 1f
    var windowManager: WindowManager? = null
}

internal class AppContextHolder {
    var appContext: Context? = null

    companion object {
        val instance = AppContextHolder()
    }
}
