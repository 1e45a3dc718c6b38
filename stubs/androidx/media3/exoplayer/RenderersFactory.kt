// Stand-in for androidx.media3.exoplayer.RenderersFactory (media3 is not served): it makes media3's
// decoders. The stand-in player decodes nothing, so it is a type only.
package androidx.media3.exoplayer

interface RenderersFactory
