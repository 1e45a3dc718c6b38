package com.eltetor.mobileadssdk.internal

/**
 * How much is forwarded to Datadog; [value] is the number the server sends and the preferences
 * keep.
 */
enum class DatadogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    INFO(2),
    FULL(3);

    companion object {
        /** A value that matches no level gives OFF. */
        fun parse(value: Int): DatadogLevel = values().firstOrNull { it.value == value } ?: OFF
    }
}
