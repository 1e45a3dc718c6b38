package com.eltetor.mobileadssdk.internal

/**
 * The view a presenter draws into: present() shows an icon view over the ad and close() ends the
 * ad. It also receives Callback events.
 */
interface AdPresenter : Callback {
    fun present(adView: IconView)
    fun close()
}
