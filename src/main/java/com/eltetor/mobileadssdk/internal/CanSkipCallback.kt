package com.eltetor.mobileadssdk.internal

/** Receives whether the VPAID ad can be skipped now. */
internal typealias CanSkipCallback = (Boolean) -> Unit
