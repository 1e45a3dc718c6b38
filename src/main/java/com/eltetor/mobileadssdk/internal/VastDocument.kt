/*
 * Turns a parsed VAST document into its Ad nodes plus an optional document-level error tracker.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Document

internal class VastDocument(vastDoc: Document) {
    val document: Document = vastDoc
    val ads: ArrayList<VastAdNode> = ArrayList()
    val vastError: Tracker?

    init {
        // getElementsByTagName searches the whole tree in document order, so nested Ad elements
        // are included too.
        val nodeList = vastDoc.getElementsByTagName("Ad")

        for (i in 0 until nodeList.length) {

            val node = nodeList.item(i)
            ads.add(VastAdNode(node))
        }

        vastError = XmlNodeUtils.getErrorMessage(document)?.let {
            Tracker(it, "error", true)
        }
    }
}
