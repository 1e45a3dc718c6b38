/*
 * Reads one extension element: an AdVerifications child, when present, becomes a
 * VastAdVerifications; otherwise adVerifications stays null.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastExtension {

    val adVerifications: VastAdVerifications?

    constructor(extensionNode: Node) {
        XmlNodeUtils.getAttributeValue(extensionNode, "type")
        val adVerificationsNode = XmlNodeUtils.findChildByName(extensionNode, "AdVerifications")
        adVerifications = if (adVerificationsNode != null) VastAdVerifications(adVerificationsNode) else null
    }
}
