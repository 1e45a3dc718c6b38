/*
 * Holds device fields and renders them as a flat JSON object with a nested screen object. Every
 * text field is written quoted, and os_type always comes from the fixed osType.
 */
package com.eltetor.mobileadssdk.internal

class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val language: String,
    val carrier: String,
    val connectionType: String,
    val userAgent: String,
    val advertisingId: String,
    val screenWidth: Int,
    val screenHeight: Int
) {
    /**
     * This value is fixed for every instance and is not a constructor argument.
     */
    val osType = "Android"

    /**
     * Returns device info as a JSON string
     *
     * Dimensions are formatted as integers without quotes: "width":320 vs "width":"320"
     */
    override fun toString(): String {
        // Keys appear in this fixed order; a 1080 by 1920 screen ends the text with
        // "screen":{"width":1080,"height":1920}}.
        return ("{" +
                "\"manufacturer\":\"" + manufacturer + "\"," +
                "\"model\":\"" + model + "\"," +
                "\"os_type\":\"" + osType + "\"," +
                "\"os_version\":\"" + osVersion + "\"," +
                "\"language\":\"" + language + "\"," +
                "\"carrier\":\"" + carrier + "\"," +
                "\"connection_type\":\"" + connectionType + "\"," +
                "\"user_agent\":\"" + userAgent + "\"," +
                "\"advertising_id\":\"" + advertisingId + "\"," +
                "\"screen\":{" +
                "\"width\":" + screenWidth + "," +
                "\"height\":" + screenHeight + "" +
                "}" +
                "}")
    }
}
