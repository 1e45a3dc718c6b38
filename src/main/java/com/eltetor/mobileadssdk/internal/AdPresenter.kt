package com.eltetor.mobileadssdk.internal

/**
 * The view a presenter draws into: present() shows an icon view over the ad, close() removes it and
 * showEndCard() shows the companion end card.
 */
internal interface AdPresenter {
    fun present(adView: IconView)
    fun close()
    fun showEndCard()
}
