package com.eltetor.mobileadssdk.internal

import com.eltetor.mobileadssdk.EltetorAd
import com.eltetor.mobileadssdk.common.BMALog
import java.lang.ref.WeakReference

/**
 * Cache for locally managed ads to be reused in subsequent requests.
 */
internal object AdCache {
    /**
     * Cache for ads.
     * Key: unit id
     */
    val adsByUnitId: MutableMap<String, MutableList<CachedAd>> = mutableMapOf()

    /**
     * Get a cached ad by unit id.
     * @param unitId: ID of the object that owns the ads.
     * @returns: An ad, if available, else null.
     */
    fun popUnusedAd(unitId: String): VastAd? {
        // Every read and write of the map locks on the map itself.
        synchronized(adsByUnitId) {
            // Only AdInstance entries whose owning controller has been garbage collected can be
            // reused. Entries with a live owner stay put.
            val adEntry = adsByUnitId[unitId]?.firstOrNull() { it.adData is AdInstance && it.parentRef.get() == null }
            if (adEntry != null) {
                // The entry is removed so the same ad is never handed out twice.
                adsByUnitId[unitId]?.remove(adEntry)
            }
            BMALog.d("BMAS:CACHE_MANAGER", "popUnusedAd unitId: $unitId, is adData returned: ${adEntry?.adData != null}")
            return adEntry?.adData
        }
    }

    /**
     * Take the ad with [adIdentifier] out of the cache for its show, whatever its owner's state.
     * @returns: The ad, if cached, else null.
     */
    fun popAd(unitId: String, adIdentifier: Int): VastAd? {
        synchronized(adsByUnitId) {
            val adEntry = adsByUnitId[unitId]?.firstOrNull { it.adData.adIdentifier == adIdentifier }
            if (adEntry != null) {
                adsByUnitId[unitId]?.remove(adEntry)
            }
            BMALog.d("BMAS:CACHE_MANAGER", "popAd unitId: $unitId, adIdentifier: $adIdentifier, is adData returned: ${adEntry != null}")
            return adEntry?.adData
        }
    }

    /**
     * Add a [CachedAd] to cache.
     * @param unitId: ID of the object that owns the ads.
     * @param adData: Data for the ad.
     * @param parentObj: Parent [EltetorAdController].
     */
    fun putAd(unitId: String, adData: AdInstance, parentObj: EltetorAdController) {
        synchronized(adsByUnitId) {
            BMALog.d("BMAS:CACHE_MANAGER", "putAd unitId: $unitId, adIdentifier: ${adData.adIdentifier}")
            val key = unitId
            // A list is created on the first put for a unit id.
            if (adsByUnitId[key] == null) {
                adsByUnitId[key] = arrayListOf()
            }
            // The weak reference keeps the cache from holding the controller alive. Repeated puts
            // of the same ad add duplicate entries.
            adsByUnitId[key]?.add(CachedAd(WeakReference(parentObj), adData))
        }
    }

    /**
     * Cached ad together with a weak reference to the object that owned it.
     */
    class CachedAd(val parentRef: WeakReference<EltetorAd>, val adData: VastAd)
}
