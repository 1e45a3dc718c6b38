/*
 * Wraps one VAST Ad element and parses its InLine and Wrapper children independently, so either,
 * both or neither may be set.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastAdNode(adNode: Node) {
    val inLine: VastInLine?
    val wrapper: VastWrapperAd?

    val sequence: Int?

    init {
        inLine = XmlNodeUtils.findChildByName(adNode, "InLine")?.let { VastInLine(it) }
        wrapper = XmlNodeUtils.findChildByName(adNode, "Wrapper")?.let { VastWrapperAd(it) }

        // A non-numeric sequence attribute makes toInt throw NumberFormatException; an absent one
        // gives null.
        sequence = XmlNodeUtils.getAttributeValue(adNode, "sequence")?.toInt()
    }
}
