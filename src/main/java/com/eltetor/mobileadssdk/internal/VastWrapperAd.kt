/*
 * Adds a wrapper ad's VASTAdTagURI text to the shared ad fields; it is null when the element or
 * its text is missing.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastWrapperAd(wrapperNode: Node) : VastAdBase(wrapperNode) {
	val vastAdTagUri: String?

	init {
		vastAdTagUri = XmlNodeUtils.findChildByName(wrapperNode, "VASTAdTagURI")
			?.let {
				XmlNodeUtils.getNodeText(
					it
				)
			}
	}
}
