package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

/**
 * The `Verification` class is an internal class of the SDK and should not be directly
 * used outside of the SDK.
 *
 * The `Verification` holds the information provided by the `Verification` node defined in VAST.
 *
 * @param adVerification A DOM Node containing the Verification XML tag.
 */
internal class Verification(adVerification: Node) {

    /**
     * Null when the node has no vendor attribute.
     */
    val vendor: String? = adVerification.getAttributeValue("vendor")

    /**
     * The apiFramework of the first JavaScriptResource, or null.
     */
    val apiFramework: String? = adVerification
        .findChildByName("JavaScriptResource")?.getAttributeValue("apiFramework")

    /**
     * Only a JavaScriptResource whose apiFramework is "omid" is read; resources for any other
     * framework leave this null.
     */
    val javaScriptResource: String? = adVerification
        .findChildByNameAndAttribute("JavaScriptResource", "apiFramework", "omid")?.getNodeText()

    /**
     * Null when there is no TrackingEvents child.
     */
    val trackingEvents: VastVerificationEvents? = adVerification
        .findChildByName("TrackingEvents")?.let { VastVerificationEvents(it) }

    // The content of the verification parameters if it was present.
    val verificationParameters: String? = adVerification
        .findChildByName("VerificationParameters")?.getNodeText()
}

/**
 * One verification of a loaded ad, as [VastParser] copies it from a [Verification]. The tracking
 * events are the verificationNotExecuted trackers.
 */
internal class AdVerification(
    val vendor: String?,
    val apiFramework: String?,
    val javaScriptResource: String?,
    val verificationParameters: String?,
    val trackingEvents: List<Tracker>? = null
)
