package com.eltetor.mobileadssdk.internal

import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * Find a child node of a node, given a child name and an attribute [attributeName] with a value [attributeValue].
 */
internal fun Node.findChildByNameAndAttribute(nodeName: String, attributeName: String?, attributeValue: String?): Node? {
    // A null value becomes an empty list, which turns off attribute filtering, so any child with
    // the name matches.
    val attributeValues = if (attributeValue != null) listOf(attributeValue) else listOf()
    return findChildrenByAttribute(nodeName, attributeName, attributeValues).firstOrNull()
}

/**
 * Find a child node of a node, given a child name [nodeName].
 */
internal fun Node.findChildByName(nodeName: String): Node? {
    return findChildByNameAndAttribute(nodeName, null, null)
}

/**
 * Find child nodes of a node, given a child name [nodeName].
 */
internal fun Node.findChildrenByName(nodeName: String): ArrayList<Node> {
    return findChildrenByAttribute(nodeName, null, listOf())
}

/**
 * Find child nodes of a node, given a child name [nodeName] and an attribute [attributeName] with value in [attributeValues].
 */
internal fun Node.findChildrenByAttribute(nodeName: String, attributeName: String?, attributeValues: List<String>): ArrayList<Node> {
    val results = arrayListOf<Node>()
    // Only direct children are scanned, never deeper descendants, and results keep document order.
    for (i in 0 until childNodes.length) {
        childNodes.item(i).let { node ->
            val nameMatches = node.nodeName == nodeName
            if (nameMatches) {
                // Filtering applies only when both an attribute name and at least one value are
                // given.
                val valueMatches = (attributeName != null && attributeValues.isNotEmpty()).let { hasAttribName ->
                    if (hasAttribName) {
                        // A missing attribute yields null, which never equals a listed value, so
                        // that node is excluded.
                        attributeValues.contains(node.attributes?.getNamedItem(attributeName)?.nodeValue)
                    } else {
                        true
                    }
                }
                if (valueMatches) {
                    results.add(node)
                }
            }
        }
    }
    return results
}

/**
 * Get an attribute value from node.
 */
internal fun Node.getAttributeValue(attributeName: String): String? {
    // The value is trimmed. The result is null when the attribute is absent.
    return attributes.getNamedItem(attributeName)?.nodeValue?.trim()
}

/**
 * Get node's value.
 */
internal fun Node.getNodeText(): String? {
    // Only the first child node is read and trimmed. The result is null when the node has no
    // children.
    return firstChild?.nodeValue?.trim()
}

/**
 * Get the error message from XML document.
 */
internal fun Document.getErrorMessage(): String? {
    // The search covers the whole document at any depth, and only the first Error element is used.
    val errorElementList = getElementsByTagName("Error")
    val errorMessage: String? = if (errorElementList.length > 0) {
        errorElementList.item(0)?.getNodeText()
    } else {
        null
    }
    return errorMessage
}

/**
 * The node helpers above, called as XmlNodeUtils.f(node, …).
 */
internal object XmlNodeUtils {
    fun findChildByName(node: Node, nodeName: String): Node? = node.findChildByName(nodeName)

    fun findChildrenByName(node: Node, nodeName: String): ArrayList<Node> = node.findChildrenByName(nodeName)

    fun getAttributeValue(node: Node, attributeName: String): String? = node.getAttributeValue(attributeName)

    fun getNodeText(node: Node): String? = node.getNodeText()

    fun getErrorMessage(document: Document): String? = document.getErrorMessage()
}
