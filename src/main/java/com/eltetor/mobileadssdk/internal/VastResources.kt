/*
 * Reads a VAST resource node's StaticResource, IFrameResource and HTMLResource children as text,
 * plus StaticResource's creativeType attribute lowercased; a missing child or attribute leaves
 * that property null.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastResources(resourceNode: Node) {
    val staticResource = XmlNodeUtils.findChildByName(resourceNode, "StaticResource")?.let { XmlNodeUtils.getNodeText(it) }
    val creativeType = XmlNodeUtils.findChildByName(resourceNode, "StaticResource")?.let { XmlNodeUtils.getAttributeValue(it, "creativeType") }?.lowercase()
    val iframeResource = XmlNodeUtils.findChildByName(resourceNode, "IFrameResource")?.let { XmlNodeUtils.getNodeText(it) }
    val htmlResource = XmlNodeUtils.findChildByName(resourceNode, "HTMLResource")?.let { XmlNodeUtils.getNodeText(it) }
}
