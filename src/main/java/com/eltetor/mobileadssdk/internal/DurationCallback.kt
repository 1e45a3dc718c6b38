package com.eltetor.mobileadssdk.internal

/** Receives the VPAID ad's duration in milliseconds. */
internal typealias DurationCallback = (Int) -> Unit
