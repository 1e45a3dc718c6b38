package com.eltetor.mobileadssdk.internal

/**
 * Wraps a response string in an AdResponse, usable wherever a (String) -> AdResponse function is
 * expected.
 */
internal object NetworkDefaults : (String) -> AdResponse {
    override fun invoke(p1: String): AdResponse {
        return AdResponse(p1)
    }
}
