// Stand-in for androidx.media3.common.util.UnstableApi (media3 is not served): the opt-in marker of
// media3's unstable API. The stand-in marks no member with it.
package androidx.media3.common.util

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
