package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject

internal fun interface VolumeListener {
    fun onVolumeChanged(volume: Float)
}

/**
 * Keeps the device's music volume (0..1) and tells started sessions when it changes.
 */
internal class VolumeChangeMonitor : VolumeListener {
    var initialized = false
    var value = 0f
    val observer = Observer()

    override fun onVolumeChanged(volume: Float) {
        // The observer hears every system setting change; only a new volume is sent.
        if (volume == value) return
        value = volume
        OmAdSession.broadcast("deviceVolumeChange", JSONObject().put("deviceVolume", volume.toDouble()).toString())
    }

    /** Watches the system settings on the main thread and reads the STREAM_MUSIC volume. */
    class Observer : ContentObserver(Handler(Looper.getMainLooper())) {
        var listener: VolumeListener? = null
        private lateinit var context: Context
        private lateinit var audioManager: AudioManager

        val value: Float
            get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        fun init(context: Context) {
            this.context = context
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        fun start() {
            context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, this)
        }

        override fun onChange(selfChange: Boolean) {
            listener?.onVolumeChanged(value)
        }
    }

    companion object {
        val shared = VolumeChangeMonitor()
    }
}
