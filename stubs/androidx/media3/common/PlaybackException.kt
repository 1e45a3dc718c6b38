// Stand-in for androidx.media3.common.PlaybackException (media3 is not served): a playback failure.
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)
