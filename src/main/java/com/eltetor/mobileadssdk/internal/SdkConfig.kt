/*
 * Parses the SDK's JSON configuration once, in the constructor, into read-only flags and timeouts;
 * malformed JSON throws JSONException from the JSONObject constructor.
 */
package com.eltetor.mobileadssdk.internal

import org.json.JSONObject

class SdkConfig(jsonString: String){
    val canContinue: Boolean
    val datadogLevel: DatadogLevel
    val loadTimeoutMs: Int
    val readTimeoutMs: Int
    val maxTimeoutMs: Int
    val omsdkEnabled: Boolean

    init {
        val jsonObject = JSONObject(jsonString)
        canContinue = jsonObject.optBoolean("can_continue")
        // A missing datadog key parses as DatadogLevel.OFF's value.
        datadogLevel = DatadogLevel.parse(jsonObject.optInt("datadog", DatadogLevel.OFF.value))

        // Timeouts object
        val timeoutsObject = jsonObject.optJSONObject("timeouts")
        // Each timeout falls back to 15000 ms when its key or the whole timeouts object is absent.
        loadTimeoutMs = timeoutsObject?.optInt("load", 15000) ?: 15000
        readTimeoutMs = timeoutsObject?.optInt("read", 15000) ?: 15000
        maxTimeoutMs = timeoutsObject?.optInt("max", 15000) ?: 15000

        // Open Measurement SDK (OMSDK)
        omsdkEnabled = jsonObject.optBoolean("omsdk", true)
    }

}
