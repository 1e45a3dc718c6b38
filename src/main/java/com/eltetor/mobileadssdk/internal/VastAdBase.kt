/*
 * Parses the parts shared by VAST InLine and Wrapper ads out of one XML node: impression and error
 * trackers, linear creatives, companion ads, extensions and verifications. Every field is computed
 * once, during construction, by querying the node through XmlNodeUtils.
 */
package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Node

internal open class VastAdBase(node: Node) {
    /**
     * Elements whose text XmlNodeUtils returns as null are dropped instead of producing a Tracker.
     */
    val impressionTrackers: ArrayList<Tracker> =
        XmlNodeUtils.findChildrenByName(node, "Impression")
            .mapNotNull { XmlNodeUtils.getNodeText(it)?.let { url -> Tracker(url, "impression") } }
            .toCollection(ArrayList())
    /**
     * Error trackers pass true as Tracker's third argument, unlike impression trackers.
     */
    val errorTrackers: ArrayList<Tracker> =
        XmlNodeUtils.findChildrenByName(node, "Error")
            .mapNotNull { XmlNodeUtils.getNodeText(it)?.let { err -> Tracker(err, "error", true) } }
            .toCollection(ArrayList())
    /**
     * Only Creative elements holding a Linear child yield a VastLinear, tagged with the Creative's
     * UniversalAdId text or null; a missing Creatives element gives an empty list.
     */
    val creatives: List<VastLinear> =
        XmlNodeUtils.findChildByName(node, "Creatives")
            ?.let { creatives ->
                XmlNodeUtils.findChildrenByName(creatives, "Creative")
                    .mapNotNull { creative ->
                        XmlNodeUtils.findChildByName(creative, "Linear")
                            ?.let { linear ->
                                VastLinear(
                                    linear,
                                    id = XmlNodeUtils.findChildByName(creative, "UniversalAdId")
                                        ?.let { XmlNodeUtils.getNodeText(it) }
                                )
                            }
                    }
            } ?: emptyList()
    /**
     * Companions from every Creative are flattened into one list, e.g. one Linear Creative plus
     * one Creative with two Companions gives one creative and two companion ads.
     */
    val companionAds: List<CompanionEntry> =
        XmlNodeUtils.findChildByName(node, "Creatives")
            ?.let { creatives ->
                XmlNodeUtils.findChildrenByName(creatives, "Creative")
                    .flatMap { creative ->
                        XmlNodeUtils.findChildByName(creative, "CompanionAds")
                            ?.let { (XmlNodeUtils.findChildrenByName(it, "Companion")).map(::CompanionEntry) }
                            ?: emptyList()
                    }
            } ?: emptyList()
    /**
     * Null when the element is absent, as is adVerifications.
     */
    val extensions: ExtensionList? =
        XmlNodeUtils.findChildByName(node, "Extensions")?.let { ExtensionList(it) }
    val adVerifications: VastAdVerifications? =
        XmlNodeUtils.findChildByName(node, "AdVerifications")?.let { VastAdVerifications(it) }
}
