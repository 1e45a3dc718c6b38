/*
 * Collects one Verification for each Verification child of an AdVerifications element.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal class VastAdVerifications(adVerificationNode: Node) {
	val verifications: ArrayList<Verification> =
		XmlNodeUtils.findChildrenByName(
			adVerificationNode,
			"Verification"
		).map { Verification(it) } as ArrayList<Verification>
}
