/*
 * Callback that maps a mute flag onto the presenter: true calls mute, false calls unmute.
 */
package com.eltetor.mobileadssdk.internal

internal class MuteListener(private val owner: VideoAdPresenter) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        if (value)
            owner.mute()
        else
            owner.unmute()
    }
}
