package com.eltetor.mobileadssdk.internal

/**
 * Internal load timeout configuration values.
 * SdkInitializer sets them from the init response.
 */
internal object LoadTimeouts {
    /**
     * Timeout in milliseconds for ad loading.
     */
    var loadTimeoutMs: Int = 15000

    /**
     * Timeout in milliseconds for a whole HTTP request (read by [HttpTimeouts]).
     */
    var maxTimeoutMs: Int = 15000

    /**
     * Read timeout in milliseconds for HTTP connections (read by [HttpTimeouts]).
     */
    var readTimeoutMs: Int = 15000
}
