package com.eltetor.mobileadssdk.internal

/**
 * Internal load timeout configuration values.
 */
internal object LoadTimeouts {
    /**
     * Timeout in milliseconds for ad loading.
     */
    var adLoadTimeoutMs: Int = 15000

    /**
     * Timeout in milliseconds for VAST document loading.
     */
    var vastLoadTimeoutMs: Int = 15000

    /**
     * Timeout in milliseconds for media file loading.
     */
    var mediaLoadTimeoutMs: Int = 15000
}
