// Stand-in for androidx.media3.exoplayer.offline.DownloadRequest (media3 is not served): what to
// download. Parcelable, as it travels to the download service in an Intent. Only progressive media
// is downloaded here, so a request carries no stream keys.
package androidx.media3.exoplayer.offline

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.StreamKey

class DownloadRequest(
    val id: String,
    val uri: Uri,
    val mimeType: String?,
    val customCacheKey: String?,
    val data: ByteArray?
) : Parcelable {
    val streamKeys: List<StreamKey> get() = emptyList()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(uri.toString())
        dest.writeString(mimeType)
        dest.writeString(customCacheKey)
        dest.writeByteArray(data)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadRequest> {
            override fun createFromParcel(source: Parcel) = DownloadRequest(
                source.readString()!!,
                Uri.parse(source.readString()),
                source.readString(),
                source.readString(),
                source.createByteArray()
            )

            override fun newArray(size: Int) = arrayOfNulls<DownloadRequest>(size)
        }
    }
}
