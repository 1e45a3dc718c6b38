/*
 * Exposes the verificationNotExecuted tracker URLs read from the given tracking events node.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastVerificationEvents(trackingEventsNode: Node) : AbstractTrackingEvents(trackingEventsNode) {

    val verificationNotExecuted = getTrackingUrls("verificationNotExecuted")
}
