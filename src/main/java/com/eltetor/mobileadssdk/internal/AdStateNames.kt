package com.eltetor.mobileadssdk.internal

/**
 * Name of an [AdState] as written in the state log.
 */
internal object AdStateNames {
    fun toText(state: AdState): String = state.name
}
