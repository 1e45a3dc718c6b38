package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

/**
 * The `AdVerification` class is an internal class of the SDK and should not be directly
 * used outside of the SDK.
 *
 * The `AdVerification` holds the information provided by the `AdVerification` node defined in VAST.
 *
 * @param adVerification A DOM Node containing the AdVerification XML tag.
 */
internal class AdVerification(adVerification: Node) {

    /**
     * Null when the node has no vendor attribute.
     */
    val vendor: String? = adVerification.getAttributeValue("vendor")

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
