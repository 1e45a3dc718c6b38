package com.eltetor.mobileadssdk.internal

/**
 * VpaidPlayer's states are numbered from 1 (created) to 5 (stopped); tables over them are indexed
 * from 0.
 */
internal object StateConverter {
    fun toIndex(state: Int) = state - 1

    fun newIndexArray(n: Int) = IntArray(n)
}
