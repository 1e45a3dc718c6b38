/*
 * A function object that maps a raw response string to an AdResponse by passing it to the
 * constructor.
 */
package com.eltetor.mobileadssdk.internal

internal object AdResponseMapper : (String) -> AdResponse {
    override fun invoke(value: String): AdResponse {
        return AdResponse(value)
    }
}
