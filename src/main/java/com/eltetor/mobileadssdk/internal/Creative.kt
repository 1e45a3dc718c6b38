package com.eltetor.mobileadssdk.internal

/** Icon resource with the icon's horizontal and vertical position */
class Creative (
    resource: String,
    type: VastConstants.ResourceKind,
    staticResourceType: VastConstants.ResourceType,
    width: Int,
    height: Int,
    val xPosition: String?,
    val yPosition: String?
) : VastConstants(resource, type, staticResourceType, width, height)
