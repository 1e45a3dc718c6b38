// Stand-in for androidx.media3.exoplayer.scheduler.Requirements (media3 is not served): conditions a
// download waits for (flags such as NETWORK). The stand-in's downloads start at once, so nothing
// checks them.
package androidx.media3.exoplayer.scheduler

class Requirements(@Suppress("UNUSED_PARAMETER") requirements: Int) {
    companion object {
        /** A network connection. */
        const val NETWORK = 1
    }
}
