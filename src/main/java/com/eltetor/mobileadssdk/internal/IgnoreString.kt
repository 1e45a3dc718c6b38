package com.eltetor.mobileadssdk.internal

/**
 * No op for String
 */
internal val IgnoreString: (String) -> Unit = {}
