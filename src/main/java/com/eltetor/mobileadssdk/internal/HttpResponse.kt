/*
 * Carries a status code and message with an optional typed payload and optional detail text.
 */
package com.eltetor.mobileadssdk.internal

class HttpResponse<T>(
    val code: Int,
    val message: String,
    val data: T?,
    val detail: String?
)
