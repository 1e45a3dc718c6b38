// Stand-in for androidx.media3.common.util.Util (media3 is not served): the helper the SDK calls.
package androidx.media3.common.util

object Util {
    @JvmStatic
    fun getUtf8Bytes(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)
}
