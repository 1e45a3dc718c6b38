/*
 * Forwards EventBus events to its controller: AD_SHOW_FAILED closes it, and every other type is
 * ignored.
 */
package com.eltetor.mobileadssdk.internal

internal class AdEventListener(private val controller: AdController) : EventBus.Listener {
    override fun onEvent(event: EventBus.Event) {
        when (event.type) {
            EventBus.Event.EventType.AD_SHOW_FAILED -> controller.close()
            else -> {}
        }
    }
}
