// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory (media3 is not served): the default
// renderers. DownloadHelper takes it; progressive downloads, the only ones here, never use it.
package androidx.media3.exoplayer

import android.content.Context

class DefaultRenderersFactory(@Suppress("UNUSED_PARAMETER") context: Context) : RenderersFactory
