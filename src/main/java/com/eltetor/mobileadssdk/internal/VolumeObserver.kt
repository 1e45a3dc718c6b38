package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler

/**
 * Observer used to detect changes in media volume.
 */
internal class VolumeObserver(handler: Handler?) : ContentObserver(handler) {
    /**
     * Whether volume is currently muted.
     */
    var isMuted: Boolean = false

    /**
     * Listener for volume change.
     * Params: whether volume is muted.
     */
    var volumeListener: ((Boolean) -> Unit)? = null

    /**
     * Init with current state.
     */
    init {
        // The starting state is read here so the first onChange reports only a real change.
        isMuted = isVolumeMuted()
    }

    /**
     * Observer changes and notify.
     */
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val newIsMuted = isVolumeMuted()
        // The listener fires only when the state flips between muted and unmuted, not on every
        // volume step.
        if (isMuted != newIsMuted) {
            isMuted = newIsMuted
            volumeListener?.invoke(isMuted)
        }
    }

    /**
     * Getter of static members.
     */
    companion object {
        /**
         * Whether the music stream is currently at its minimum volume.
         */
        fun isVolumeMuted(): Boolean {
            val audioManager = SdkInitializer.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // getStreamMinVolume exists only from API 28 (P). Before that, a volume of 0 counts as
            // muted.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On newer devices the minimum can be above 0, so "muted" means the stream sits at
                // its minimum.
                val minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == minVolume
            } else {
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                volume == 0
            }
        }
    }
}
