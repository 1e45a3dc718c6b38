/*
 * Default point callback that ignores the tapped point.
 */
package com.eltetor.mobileadssdk.internal

import android.graphics.Point

internal val NoOpPointListener: (point: Point) -> Unit = { _ -> }
