package com.eltetor.mobileadssdk.internal

import org.json.JSONObject

/** The ad events of one session: loaded, and the impression (sent once). */
internal class OmAdEvents(private val session: OmAdSession) {
    private var impressionSent = false

    fun impressionOccurred() {
        if (impressionSent) return
        impressionSent = true
        session.send("impression")
    }

    fun loaded(properties: VastProperties) = session.send("loaded", properties.toJson())
}

/** The media events of one session that carry data: start and volumeChange. */
internal class OmidSession private constructor(val session: OmAdSession) {

    fun start(duration: Float, volume: Float) = session.send(
        "start", JSONObject().put("duration", duration.toDouble()).put("mediaPlayerVolume", volume.toDouble()).toString()
    )

    fun volumeChange(volume: Float) =
        session.send("volumeChange", JSONObject().put("mediaPlayerVolume", volume.toDouble()).toString())

    companion object {
        fun create(session: OmAdSession?) = session?.let { OmidSession(it) }
    }
}

internal enum class Position { STANDALONE }

/** The media's properties sent with the loaded event; only non-skippable media is created. */
internal class VastProperties private constructor(private val autoPlay: Boolean, private val position: Position) {
    fun toJson(): String = JSONObject().put("skippable", false).put("autoPlay", autoPlay)
        .put("position", position.name.lowercase()).toString()

    companion object {
        fun createVastPropertiesForNonSkippableMedia(autoPlay: Boolean, position: Position) =
            VastProperties(autoPlay, position)
    }
}
