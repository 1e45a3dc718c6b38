/*
 * Turns each Extension child of one VAST node into a VastExtension and keeps them, in the order
 * found, in a list built once at construction.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class ExtensionList {

    val extensions: ArrayList<VastExtension>

    constructor(extensionParentNode: Node) {
        val extensionNodes = XmlNodeUtils.findChildrenByName(extensionParentNode, "Extension")
        extensions = ArrayList(extensionNodes.size)
        for (node in extensionNodes) {
            // An exception thrown by a VastExtension constructor leaves this constructor, so no
            // ExtensionList is built.
            extensions.add(VastExtension(node))
        }
    }
}
