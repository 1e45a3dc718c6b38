package com.eltetor.mobileadssdk.internal

import android.util.Log

/**
 * Log priority and label of a state change, shared by the ad controller and the VPAID player.
 */
internal object StateLogTags {
    fun toLogLevel(result: TransitionResult): Int = when (result) {
        TransitionResult.ACCEPTED -> Log.DEBUG
        TransitionResult.REJECTED -> Log.WARN
        TransitionResult.IGNORED -> Log.INFO
    }

    fun toText(result: TransitionResult): String = result.name
}
