package com.eltetor.mobileadssdk.internal

/**
 * Timeouts of HttpClient requests. The request and read timeouts follow the server's values in
 * [LoadTimeouts]; the server sends none for connecting.
 */
internal object HttpTimeouts {
    val REQUEST_TIMEOUT_MS: Int
        get() = LoadTimeouts.maxTimeoutMs

    val READ_TIMEOUT_MS: Int
        get() = LoadTimeouts.readTimeoutMs

    const val CONNECT_TIMEOUT_MS: Int = 15000
}
