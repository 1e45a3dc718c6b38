// Stand-in for the Datadog logs client's Logger (v1 API): instead of sending entries to the Datadog
// service, each entry is written to the console (android.util.Log, tag "Datadog") with the logger's
// service name, logger name and attributes, so the forwarding can be seen.
package com.datadog.android.log

import android.util.Log

class Logger private constructor(
    private val serviceName: String,
    private val loggerName: String,
    private val datadogLogsEnabled: Boolean,
) {
    private val attributes = LinkedHashMap<String, String>()

    fun addAttribute(key: String, value: String) {
        synchronized(attributes) { attributes[key] = value }
    }

    fun log(priority: Int, message: String, throwable: Throwable?) {
        if (!datadogLogsEnabled) return
        val attributeText = synchronized(attributes) { attributes.entries.joinToString(", ") { "${it.key}=${it.value}" } }
        val stackTrace = throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""
        Log.println(priority, TAG, "[$serviceName | $loggerName] $message {$attributeText}$stackTrace")
    }

    /** Network info and trace bundling have no meaning for the console, so those settings are taken and not used. */
    class Builder {
        private var serviceName = ""
        private var loggerName = ""
        private var datadogLogsEnabled = true

        fun setNetworkInfoEnabled(enabled: Boolean): Builder = this

        fun setLogcatLogsEnabled(enabled: Boolean): Builder = this

        fun setDatadogLogsEnabled(enabled: Boolean): Builder = apply { datadogLogsEnabled = enabled }

        fun setBundleWithTraceEnabled(enabled: Boolean): Builder = this

        fun setServiceName(serviceName: String): Builder = apply { this.serviceName = serviceName }

        fun setLoggerName(name: String): Builder = apply { loggerName = name }

        fun build(): Logger = Logger(serviceName, loggerName, datadogLogsEnabled)
    }

    companion object {
        const val TAG = "Datadog"
    }
}
