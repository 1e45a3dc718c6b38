/*
 * Defines the tag constant shared by the SDK's logging code.
 */
package com.eltetor.mobileadssdk.common

/**
 * Also starts the Datadog service name that BMALog builds.
 */
internal const val LOG_TAG = "BMAS"
