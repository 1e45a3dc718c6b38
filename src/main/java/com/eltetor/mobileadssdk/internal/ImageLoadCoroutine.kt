/*
 * Downloads an image over HTTP within a time limit and shows it in a ClickableImageView. A
 * timeout, missing response data or bytes that will not decode are each reported as a formatted
 * message to the view's errorListener. load must be called from a coroutine: the request runs in
 * the caller's context, and only decoding and display move to the main dispatcher.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ImageLoadCoroutine(
    private val timeout: Long,
    private val target: ClickableImageView,
    private val urlString: String
) {
    suspend fun load() {
        // withTimeoutOrNull yields null when timeout milliseconds pass before the request
        // finishes, and the null check below reports that as a timeout carrying the same value.
        val result =
            withTimeoutOrNull(timeout) {
                HttpClient.requestWithTimeout(
                    url = urlString,
                    method = HttpRequestMethod.GET,
                    body = null,
                )
            }

        result.run {
            if (result == null) {
                target.errorListener.invoke(
                    ErrorMessage.IMAGE_DOWNLOADING_TIMED_OUT.format(timeout)
                )
            } else {
                // A response with no data is reported with its code and message, and nothing is
                // decoded.
                result.data.let { imageBytes ->
                    if (imageBytes == null) {
                        target.errorListener.invoke(
                            ErrorMessage.COULD_NOT_DOWNLOAD_IMAGE.format(
                                result.code,
                                result.message
                            )
                        )
                    } else {
                        // Decoding and setting the bitmap both happen on the main thread.
                        // Bytes that are no image decode to null, which is reported as an error.
                        withContext(Dispatchers.Main) {
                            val bitmap =
                                BitmapFactory.decodeByteArray(
                                    imageBytes,
                                    0,
                                    imageBytes.size
                                )
                            if (bitmap == null) {
                                target.errorListener.invoke(ErrorMessage.COULD_NOT_DECODE_IMAGE.format(urlString))
                            } else {
                                target.setImageBitmap(bitmap)
                            }
                        }
                    }
                }
            }
        }
    }
}
