/*
 * Declares one hook that draws onto a supplied Canvas.
 */
package com.zalvetia.vcam.shared.media

import android.graphics.Canvas

interface OsdDrawer {
    fun draw(canvas: Canvas?)
}
