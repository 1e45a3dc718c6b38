package com.eltetor.mobileadssdk.internal

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Internal synchronous event system.
 *
 * Listeners are held as [WeakReference]s and automatically purged on a 300-second
 * cleanup cycle. Events are dispatched on the calling thread (not queued to Handler).
 */
object EventBus {
    private val handler = Handler(Looper.getMainLooper())
    internal val listeners = mutableMapOf<Int, MutableList<WeakReference<Listener>>>()

    /** Periodic cleanup task that removes garbage-collected listener references. */
    private val cleanupTask: Runnable = Runnable {
        synchronized(listeners) {
            purgeStaleListeners()
            if (listeners.isEmpty()) {
                handler.removeCallbacks(cleanupTask)
            } else {
                handler.postDelayed(cleanupTask, 300000L) // 5 minutes
            }
        }
    }

    /** Delivers an event to every live listener registered for [key]. */
    fun emit(
        key: Int,
        type: Event.EventType,
        message: String? = null,
        flags: Int = 4,
    ) {
        val event = Event(type, message, flags)

        // Listeners are called on the dispatching thread while the listeners lock is held, so a
        // slow onEvent blocks other dispatches and registrations.
        synchronized(listeners) {
            listeners[key]?.forEach { weakRef ->
                weakRef.get()?.onEvent(event)
            }
        }
    }

    /**
     * Removes garbage-collected listener references from all subscription lists.
     * Called periodically by [cleanupTask].
     */
    fun purgeStaleListeners() {
        synchronized(listeners) {
            val iter = listeners.iterator()
            while (iter.hasNext()) {
                val entry = iter.next()
                // Empty keys are removed too, which lets the map become empty and the cleanup
                // cycle stop.
                entry.value.removeAll { it.get() == null }
                if (entry.value.isEmpty()) {
                    iter.remove()
                }
            }
        }
    }

    /** Registers a [listener] for events matching [key]. */
    fun addListener(
        listener: Listener,
        key: Int,
    ) {
        synchronized(listeners) {
            // Only a weak reference is kept, so callers must hold the listener strongly or it may
            // stop receiving events. Adding the same listener twice delivers each event to it
            // twice.
            val weakRef = WeakReference(listener)
            listeners.getOrPut(key) { mutableListOf() }.add(weakRef)
            // Every registration posts another cleanup run after 300000 ms (5 minutes).
            handler.postDelayed(cleanupTask, 300000L)
        }
    }

    /**
     * Simple event POJO holding [EventType], optional message, and event flags.
     */
    class Event(val type: EventType, val message: String?, val flags: Int) {
        enum class EventType {
            AD_OPENED, AD_CLOSED, AD_IMPRESSION, AD_CLICKED,
            AD_SHOW_FAILED, AD_LOADED, AD_LOAD_FAILED,
            AD_USER_REWARDED, AD_VIDEO_STARTED, AD_VIDEO_COMPLETED
        }
    }

    /** Callback for event bus delivery. */
    fun interface Listener {
        fun onEvent(event: Event)
    }
}
