package com.eltetor.mobileadssdk.internal

/**
 * Request methods as the Int codes HttpClient takes.
 */
internal object HttpRequestMethod {
    const val GET = 1
    const val POST = 2

    /** Method 2 is "POST"; any other code is "GET". */
    fun nameOf(method: Int): String = if (method == POST) "POST" else "GET"
}
