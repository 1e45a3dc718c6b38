/*
 * Parses a JSON ad response text and keeps its vast_url value.
 */
package com.eltetor.mobileadssdk.internal

import org.json.JSONObject

class AdResponse(jsonString: String) {
    val vastUrl: String

    init {
        // Malformed text makes JSONObject throw JSONException, so construction fails instead of
        // yielding an object.
        val jsonObject = JSONObject(jsonString)

        jsonObject.optString("ad_request_id")
        vastUrl = jsonObject.optString("vast_url")
    }
}
