package com.eltetor.mobileadssdk.internal

/**
 * Concrete subclass with no members of its own. All state lives in VastResourceBase.
 */
internal class VastResource(
    resource: String,
    type: VastResourceBase.ResourceType,
    staticResourceType: VastResourceBase.StaticResourceType,
    width: Int,
    height: Int
) : VastResourceBase(resource, type, staticResourceType, width, height)
