package com.eltetor.mobileadssdk.internal

import java.net.URL

internal enum class AdSessionContextType { NATIVE }

internal class AdPartner(val type: AdSessionContextType)

/** The integration partner reported to the measurement service. */
internal class OmSdkPartner {
    val name = "Examplesoft"
    val version = "2.0.0"
}

/** One verification script: its URL, and the vendor key and parameters handed to it. */
internal class OmResource(val vendor: String?, val url: URL, val params: String?)

/** What a session loads: the service script (res/raw/omsdk_v1) and the verification scripts. */
internal class OmContext(val partner: OmSdkPartner, val script: String, val resources: List<OmResource>)
