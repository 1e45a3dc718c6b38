package com.eltetor.mobileadssdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import org.json.JSONObject

/** Tells started sessions when an HDMI audio output is plugged in or out. */
internal class HdmiAudioPlugReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val plugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1
        OmAdSession.broadcast("hdmiAudioPlug", JSONObject().put("plugged", plugged).toString())
    }
}
