/*
 * Serializes adapter, app and device details into a JSON object string by hand concatenation,
 * without a JSON library.
 */
package com.eltetor.mobileadssdk.internal

class AdapterInfo(
    private val adapterVersion: String,
    private val adapterName: String,
    private val appVersion: String,
    private val appBundle: String,
    private val device: DeviceInfo
) {
    override fun toString(): String {
        // device is embedded unquoted, through its own toString, as a nested value.
        return "{" +
                "\"adapter_version\":\"$adapterVersion\"," +
                "\"adapter_name\":\"$adapterName\"," +
                "\"app_version\":\"$appVersion\"," +
                "\"app_bundle\":\"$appBundle\"," +
                "\"device\":$device}"
    }
}
