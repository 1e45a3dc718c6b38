/*
 * Fetches the device advertising ID on the IO dispatcher and falls back to a fixed default string
 * when tracking is limited, the ID is null or the provider call throws. Each of these cases is
 * logged as a warning and never rethrown.
 */
package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.common.BMALog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AdIdHelper {
    suspend fun getAdvertisingId(): String {
        return withContext(Dispatchers.IO) {
            var adId = "00000000-0000-0000-0000-000000000000"
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(SdkInitializer.applicationContext)
                // Both conditions must hold to replace the default.
                if (!info.isLimitAdTrackingEnabled && info.id != null) {
                    adId = info.id
                } else {
                    BMALog.w("BMAS", ErrorMessage.FAILED_TO_GET_AD_ID.format(info.isLimitAdTrackingEnabled, info.id != null))
                }
            } catch (e: Exception) {
                BMALog.w("BMAS", ErrorMessage.FAILED_TO_CONNECT_TO_AD_ID_PROVIDER.format(e.message))
            }
            return@withContext adId
        }
    }
}
