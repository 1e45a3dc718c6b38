/*
 * Wraps a string into an SdkConfig by passing it to its constructor.
 */
package com.eltetor.mobileadssdk.internal

object SdkConfigMapper : (String) -> SdkConfig {
    override fun invoke(value: String): SdkConfig = SdkConfig(value)
}
