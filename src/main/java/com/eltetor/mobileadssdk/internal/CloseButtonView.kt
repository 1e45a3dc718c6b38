package com.eltetor.mobileadssdk.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.eltetor.mobileadssdk.R

/**
 * View used to draw close button.
 */
internal class CloseButtonView(context: Context, private val closeClickListener: AdCloseTask) : RelativeLayout(context) {
    /**
     * Label shown over the close button.
     */
    val label = TextView(context)

    /**
     * Image view with icon to be displayed as the close button.
     */
    val closeIcon = ImageView(context)

    /**
     * Whether clicking the button is enabled.
     */
    var closeEnabled = false

    /**
     * Init the view and configure the callback to be fired on click.
     */
    init {
        // Set the layout
        val layoutParams = LayoutParams(DimensionUtils.dpToPx(25), DimensionUtils.dpToPx(25))

        // Set the layout for the image view
        closeIcon.layoutParams = layoutParams
        // The icon starts hidden, so only the label shows until the icon is made visible.
        closeIcon.visibility = View.GONE
        closeIcon.setImageResource(R.drawable.close)
        closeIcon.contentDescription = "Close button"

        // Set the layout for label
        label.layoutParams = layoutParams
        label.setTextColor(Color.WHITE)
        label.textSize = 17f
        label.gravity = Gravity.CENTER
        label.setBackgroundResource(R.drawable.semi_transparent_circle)

        // Set background and position
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.addRule(ALIGN_PARENT_TOP)
        params.addRule(ALIGN_PARENT_LEFT)
        this.layoutParams = params
        this.gravity = Gravity.CENTER
        // The 25dp padding widens the touch area around the 25dp button.
        val margin = DimensionUtils.dpToPx(25)
        this.setPadding(margin, margin, margin, margin)

        // Add views
        this.addView(closeIcon)
        // The label is added last, so it draws above the icon.
        this.addView(label)

        // Add click listener
        this.setOnClickListener {
            handleClick(this, it)
        }
    }

    /**
     * Flag that keeps the close listener from firing again until the button has faded back in.
     */
    private var clickLocked: Boolean = false

    /**
     * Getters for static members.
     */
    companion object {
        /**
         * Handle button click.
         * The close listener is not invoked again until the button has faded back in after a click.
         */
        fun handleClick(closeButton: CloseButtonView, view: View) {
            // While closeEnabled is false, clicks do nothing at all, including the fade.
            if (closeButton.closeEnabled) {
                // The listener fires once per lock. Taps during the lock still hide the button and
                // schedule another fade.
                if (!closeButton.clickLocked) {
                    closeButton.closeClickListener()
                }
                closeButton.clickLocked = true
                view.alpha = 0f
                // The button stays hidden for 1000 ms, then fades in over 500 ms, so it unlocks
                // about 1.5 s after the click.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        view.animate().alpha(1f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // The lock clears only when the fade-in finishes.
                                closeButton.clickLocked = false
                            }
                        })
                    },
                    1000
                )
            }
        }
    }
}
