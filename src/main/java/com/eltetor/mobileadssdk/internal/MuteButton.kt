/*
 * Provides a bottom-left toggle that swaps between volume-on and volume-off icons on each click
 * and reports the new muted state to a listener. Both icons sit in the layout at once, and
 * visibility decides which one shows; muted starts false, matching the volume-on icon that is
 * visible at first.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.eltetor.mobileadssdk.R

internal class MuteButton(
    context: Context,
    private val muteChangeListener: (muted: Boolean) -> Unit
) : RelativeLayout(context) {
    private val volumeOnIcon: ImageView = ImageView(context)
    private val volumeOffIcon: ImageView = ImageView(context)
    private var muted = false

    init {
        // One 20dp LayoutParams object is shared by both icons.
        val params = LayoutParams(DimensionUtils.dpToPx(20), DimensionUtils.dpToPx(20))
        volumeOnIcon.layoutParams = params
        volumeOnIcon.setImageResource(R.drawable.volume_up)
        volumeOnIcon.contentDescription = "Mute/Unmute button"
        volumeOffIcon.layoutParams = params
        volumeOffIcon.setImageResource(R.drawable.volume_off)
        volumeOffIcon.visibility = GONE
        volumeOffIcon.contentDescription = "Mute/Unmute button"
        // These rules take effect only when the button is added to a RelativeLayout, where it pins
        // to the parent's bottom-left corner.
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_LEFT)
            }
            .also { layoutParams = it }
        setGravity(Gravity.CENTER)
        DimensionUtils.dpToPx(20)
            .also { paddingStart -> setPadding(paddingStart, paddingStart, paddingStart, paddingStart) }
        addView(volumeOnIcon)
        addView(volumeOffIcon)
        setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                toggleMute(this@MuteButton, view)
            }
        })
    }

    companion object {
        private fun toggleMute(muteButton: MuteButton, view: View?) {
            // The listener receives the already flipped value before the icons are swapped, e.g.
            // the first click sends true and then shows the volume-off icon.
            muteButton.muted = !muteButton.muted
            muteButton.muteChangeListener(muteButton.muted)
            if (muteButton.muted) {
                muteButton.volumeOnIcon.visibility = GONE
                muteButton.volumeOffIcon.visibility = VISIBLE
            } else {
                muteButton.volumeOnIcon.visibility = VISIBLE
                muteButton.volumeOffIcon.visibility = GONE
            }
        }
    }
}
