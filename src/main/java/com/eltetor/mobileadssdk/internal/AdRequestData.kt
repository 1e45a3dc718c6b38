/*
 * Holds the identifiers sent with an ad request and renders them as the text of one JSON object.
 */
package com.eltetor.mobileadssdk.internal

internal class AdRequestData(
    val adUnitId: String,
    val adapterVersion: String,
    val adapterName: String,
    val appVersion: String,
    val appBundle: String,
    val device: DeviceInfo
) {
    /**
     * Builds the JSON by concatenation: each String field is placed between quotes as it is, while
     * device is embedded unquoted through its own toString, which must therefore yield a JSON
     * value.
     */
    override fun toString(): String {
        return "{" +
                "\"ad_unit_id\":\"" + adUnitId + "\"," +
                "\"adapter_version\":\"" + adapterVersion + "\"," +
                "\"adapter_name\":\"" + adapterName + "\"," +
                "\"app_version\":\"" + appVersion + "\"," +
                "\"app_bundle\":\"" + appBundle + "\"," +
                "\"device\":" + device +
                "}"
    }
}
