package com.eltetor.mobileadssdk.internal

/**
 * Companion resource: a concrete subclass with no members of its own. All state lives in VastResource.
 */
internal class CompanionResource(
    resource: String,
    type: VastResource.ResourceType,
    staticResourceType: VastResource.CreativeType,
    width: Int,
    height: Int
) : VastResource(resource, type, staticResourceType, width, height)
