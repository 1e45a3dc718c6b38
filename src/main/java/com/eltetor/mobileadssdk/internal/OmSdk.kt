package com.eltetor.mobileadssdk.internal

/**
 * The measurement service's process-wide state: started once by SdkSetupTask.
 */
internal class OmSdk {
    var started = false

    companion object {
        val instance = OmSdk()

        /** Sessions may only be created once SdkSetupTask has started the service. */
        val isActivated get() = instance.started
    }
}

internal object OmAssert {
    fun notNull(value: Any?, message: String) {
        requireNotNull(value) { message }
    }

    /** Events may only be sent to a session between its start() and finish(). */
    fun check(session: OmAdSession) {
        kotlin.check(session in OmAdSession.started) { "AdSession is not started or already finished" }
    }
}
