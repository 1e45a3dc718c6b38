package com.eltetor.mobileadssdk.internal

/**
 * Shared base for resource-backed VAST elements. view stays null until assigned.
 */
internal abstract class VastResource(
    /** Contains the actual resource string (URI, script, or HTML) as per VAST specification */
    val resource: String,
    /** Specifies how the resource should be handled (static/iframe/html) as per VAST specification */
    val type: ResourceType,
    /** Kind of the static resource if applicable */
    val staticResourceType: CreativeType,
    /** Width of the resource in pixels as per VAST specification */
    val width: Int,
    /** Height of the resource in pixels as per VAST specification */
    val height: Int
) {


    /** Optional view for rendering resource (e.g., companion ad container) */
    var view: VastResourceView? = null


    /** Enumeration describing how the {@code resource} should be handled as per VAST specification */
    enum class ResourceType {
        HTML_RESOURCE,  // The resource contains HTML code
        STATIC_RESOURCE,  // The resource contains a URL (image/JavaScript)
        IFRAME_RESOURCE // The resource contains a URL (typically HTML)
    }

    /** Enumeration describing the kind of static resource as per VAST specification */
    enum class CreativeType {
        NONE,  // The resource is not a static resource
        IMAGE,  // The resource holds a URL pointing to an image
        JAVASCRIPT // The resource holds a URL pointing to a JavaScript resource
    }

    companion object {
        /**
         * Candidate image MIME types for static resources. The order is kept in any joined output.
         */
        val IMAGE_TYPES: List<String> = listOf(
            "image/jpeg",
            "image/jpg",
            "image/png",
            "image/bmp",
            "image/gif",
            "image/webp"
        )
        /**
         * Also appended after the supported video types in the MEDIAMIME request macro, so changes
         * here alter ad requests.
         */
        val JAVASCRIPT_TYPES: List<String> = listOf(
            "application/javascript",
            "application/x-javascript",
            "text/javascript"
        )
    }
}
