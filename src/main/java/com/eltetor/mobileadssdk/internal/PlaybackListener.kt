package com.eltetor.mobileadssdk.internal

internal class PlaybackListener(owner: VideoAdPresenter) : Function1<Boolean, Unit> {

    private val owner = owner

    /**
     * true mutes the owning presenter and false unmutes it.
     */
    override fun invoke(value: Boolean) {
        if (value)
            owner.mute()
        else
            owner.unmute()
    }
}
