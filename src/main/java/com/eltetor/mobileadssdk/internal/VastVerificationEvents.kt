package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

class VastVerificationEvents(trackingEventsNode: Node) : AbstractTrackingEvents(trackingEventsNode) {

    /**
     * Tracking nodes for the "verificationNotExecuted" event, collected once when the object is
     * built.
     */
    val verificationNotExecuted = getTrackingNodesFor(this, "verificationNotExecuted")
}
