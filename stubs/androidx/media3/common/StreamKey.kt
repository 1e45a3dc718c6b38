// Stand-in for androidx.media3.common.StreamKey (media3 is not served). It picks streams of adaptive
// media; the stand-in handles progressive files only, so it is a type and none is ever made.
package androidx.media3.common

class StreamKey private constructor()
