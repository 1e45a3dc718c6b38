/*
 * A VAST InLine ad: VastAdBase parsing plus the AdServingId text, which is null when that element
 * is absent.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastInLine(inLineNode: Node) : VastAdBase(inLineNode) {

    val adId: String? =
        XmlNodeUtils.findChildByName(inLineNode, "AdServingId")?.let(XmlNodeUtils::getNodeText)

}
