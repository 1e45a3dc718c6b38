package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.view.View
import org.json.JSONObject

/**
 * While any session runs, sends each session the geometry of its ad view (in dp) every 200 ms.
 */
internal class DeviceObserver(
    private val handler: Handler,
    context: Context,
    timeKeeper: TimeKeeper,
    services: SdkServices,
) {
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            running = OmAdSession.started.isNotEmpty()
            if (!running) return
            OmAdSession.started.forEach { session ->
                session.adView?.get()?.let { session.send("geometryChange", geometry(it)) }
            }
            handler.postDelayed(this, 200)
        }
    }

    /** Called by every OmAdSession.start(); a second call while running does nothing. */
    fun start() {
        if (running) return
        running = true
        handler.post(tick)
    }

    private fun geometry(view: View): String {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        val density = DisplayState.density.toDouble()
        return JSONObject().put("x", location[0] / density).put("y", location[1] / density)
            .put("width", view.width / density).put("height", view.height / density)
            .put("visible", view.isShown).toString()
    }
}
