/*
 * Keeps one process-wide SharedPreferences wrapper, built on the application context, and stores
 * the Datadog log level as an int in its private file.
 */
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.SharedPreferences

class PreferencesStore(context: Context) {

    companion object {
        const val PREFS_NAME = "eltetor_preferences"
        const val DATA_DOG_LEVEL_KEY = "DATA_DOG_LEVEL_PREF"

        /**
         * Volatile so that a store built under the lock is visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var instance: PreferencesStore? = null

        /** One store per process, built on the application context at the first call. */
        fun getInstance(context: Context): PreferencesStore =
            instance ?: synchronized(this) {
                instance ?: PreferencesStore(context.applicationContext).also { instance = it }
            }
    }

    internal val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setLogLevel(level: DatadogLevel) {
        // Stores level.value rather than the enum itself; apply() writes to disk asynchronously.
        prefs.edit().putInt(DATA_DOG_LEVEL_KEY, level.value).apply()
    }
}
