package com.eltetor.mobileadssdk.internal

/** Icon resource with the icon's horizontal and vertical position */
internal class IconResource (
    resource: String,
    type: VastResource.ResourceType,
    staticResourceType: VastResource.CreativeType,
    width: Int,
    height: Int,
    val xPosition: String?,
    val yPosition: String?
) : VastResource(resource, type, staticResourceType, width, height)
