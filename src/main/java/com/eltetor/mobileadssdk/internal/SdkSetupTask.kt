/*
 * When the feature flag from the init response is on, this wires up measurement singletons once
 * per process: services with a device observer, app state, UI mode, display metrics, an HDMI audio
 * receiver and a shared volume monitor. The success callback is then sent whether or not that
 * setup ran.
 */
package com.eltetor.mobileadssdk.internal

import android.app.UiModeManager
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.view.WindowManager
import com.eltetor.mobileadssdk.EltetorMobileAds

/**
 * Initializes the measurement components when enabled and reports successful initialization.
 *
 * Run on the main thread after a successful init response.
 */
class SdkSetupTask(
    private val context: Context,
    private val listener: EltetorMobileAds.OnCompletionListener?,
) {
    fun run() {
        // When the flag is false, all setup is skipped and only the success callback below runs.
        if (SdkInitializer.featureEnabled) {

            val context = context.applicationContext.applicationContext

            OmAssert.notNull(context, "Application Context cannot be null")

            // The started flag is set before any setup step, so later runs skip this block even if
            // a step below throws.
            if (!OmSdk.instance.started) {
                OmSdk.instance.started = true

                val services = SdkServices.getInstance()

                val timeKeeper: TimeKeeper = TimeKeeper()

                // A no-argument Handler binds to the current thread's Looper. This is one reason
                // run must be called on the main thread.
                val handler = Handler()

                services.deviceObserver = DeviceObserver(handler, context, timeKeeper, services)

                AppStateTracker.instance.init(context)

                PlatformState.uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?

                DisplayState.density = context.resources.displayMetrics.density

                DisplayState.windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

                val audioJackHdmiFilter =
                    IntentFilter("android.media.action.HDMI_AUDIO_PLUG")
                // The receiver is registered on the application context, so it is not tied to any
                // activity.
                context.registerReceiver(
                    HdmiAudioPlugReceiver(),
                    audioJackHdmiFilter
                )

                AppContextHolder.instance.appContext = context.applicationContext


                // Don't initialize volume processing if already initialized
                val sharedVolumeChangeMonitor = VolumeChangeMonitor.shared
                // The monitor's own flag prevents repeat setup. Its observer is initialised, given
                // the monitor as listener, started, and its current value copied before the flag
                // is set.
                if (!sharedVolumeChangeMonitor.initialized) {
                    sharedVolumeChangeMonitor.observer.init(context)
                    sharedVolumeChangeMonitor.observer.listener = sharedVolumeChangeMonitor
                    sharedVolumeChangeMonitor.observer.start()
                    sharedVolumeChangeMonitor.value = sharedVolumeChangeMonitor.observer.value
                    sharedVolumeChangeMonitor.initialized = true
                }

            }
        }

        // This callback runs after every run call, including when setup was skipped.
        listener?.onComplete(EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS, null)
    }
}
