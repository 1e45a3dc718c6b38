/*
 * Builds an OM SDK ad session for a VAST ad and keeps the session and its event object for later
 * use. createSession reads the bundled measurement script, turns the ad's verification entries
 * into resources, and then creates the session and attaches a fresh event object to it.
 */
package com.eltetor.mobileadssdk.internal

import android.text.TextUtils
import com.eltetor.mobileadssdk.R
import java.net.MalformedURLException
import java.net.URL

internal abstract class OmAdSessionHandler {

    var adSession: OmAdSession? = null
    internal var adEvents: OmAdEvents? = null

    @Throws(MalformedURLException::class)
    fun createSession(vastAdData: VastAd) {
        val adSessionContextType = AdSessionContextType.NATIVE
        val adPartner = AdPartner(adSessionContextType)

        // Partner name and version must not be empty
        require(!TextUtils.isEmpty("Examplesoft")) { "Name is null or empty" }
        require(!TextUtils.isEmpty("2.0.0")) { "Version is null or empty" }

        val omSdkPartner = OmSdkPartner()
        // The use block closes the raw resource reader once the whole script has been read into a
        // String.
        val okJs = SdkInitializer.applicationContext.resources
            .openRawResource(R.raw.omsdk_v1)
            .bufferedReader()
            .use { it.readText() }

        val verificationsList: ArrayList<OmResource> = ArrayList()
        // Entries with a script URL become resources; entries without one only fire their tracking
        // events and add nothing to the list.
        for (tracker in vastAdData.adVerifications) {
            val javaScriptResource = tracker.javaScriptResource
            if (javaScriptResource != null) {
                // A script without verification parameters is added with no vendor. With
                // parameters, vendor and parameters must both be non-empty or require throws
                // IllegalArgumentException. URL throws MalformedURLException for a bad address,
                // which aborts the whole call.
                if (tracker.verificationParameters == null) {
                    val resource = OmResource(null, URL(javaScriptResource), null)
                    verificationsList.add(resource)
                } else {
                    val vendor = tracker.vendor
                    val url = URL(javaScriptResource)
                    val verificationParameters = tracker.verificationParameters
                    require(!TextUtils.isEmpty(vendor)) { "VendorKey is null or empty" }
                    require(!TextUtils.isEmpty(verificationParameters)) { "VerificationParameters is null or empty" }
                    val resource = OmResource(vendor, url, verificationParameters)
                    verificationsList.add(resource)
                }
                continue
            }
            tracker.trackingEvents?.let { Tracker.sendVastEvents(it, vastAdData, reason = 3) }
        }

        OmAssert.notNull(okJs, "OM SDK JS script content is null")
        val context = OmContext(omSdkPartner, okJs, verificationsList)

        check(OmSdk.isActivated) { "Method called before OM SDK activation" }
        val session = OmAdSession(adPartner, context)
        // adSession is assigned before the event checks, so a failing check still leaves this
        // session stored.
        adSession = session

        val events = session.events
        check(events.adEvents == null) { "AdEvents already exists for AdSession" }
        check(!session.isFinished) { "AdSession is finished" }
        adEvents = OmAdEvents(session).also { events.adEvents = it }
    }
}
