package com.eltetor.mobileadssdk.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import org.json.JSONObject

/**
 * Counts the app's started activities and tells started sessions when the app goes to the
 * foreground (first one started) or the background (last one stopped).
 */
internal class AppStateTracker : Application.ActivityLifecycleCallbacks {
    // Activities started before init() are not in the set, so their stop changes nothing.
    private val startedActivities = HashSet<Activity>()

    fun init(context: Context) {
        (context as Application).registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities.add(activity) && startedActivities.size == 1) send("foreground")
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) send("background")
    }

    private fun send(state: String) = OmAdSession.broadcast("appStateChange", JSONObject().put("appState", state).toString())

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        val instance = AppStateTracker()
    }
}
