/*
 * Shared no-argument callback that does nothing, for use as a default wherever a () -> Unit is
 * expected.
 */
package com.eltetor.mobileadssdk.internal

object NoOpUnitCallback : () -> Unit {
    override fun invoke() {}
}
