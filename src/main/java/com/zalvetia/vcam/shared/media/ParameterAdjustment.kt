/*
 * Holds six colour parameters that subclasses push into a FullFrameManipRect.
 */
package com.zalvetia.vcam.shared.media

import android.util.Log
import com.zalvetia.vcam.shared.media.gles.FullFrameManipRect
import kotlin.properties.Delegates

open class ParameterAdjustment {
    companion object {
        const val TAG = "ParameterAdjustment"
    }
    /**
     * Reading any of these before it is assigned throws, so all six must be set before
     * updateParameters.
     */
    var hue: Float by Delegates.notNull()
    var saturation: Float by Delegates.notNull()
    var luminance: Float by Delegates.notNull()

    var red: Float by Delegates.notNull()
    var green: Float by Delegates.notNull()
    var blue: Float by Delegates.notNull()

    /**
     * Passes the values in saturation, luminance, hue, red, green, blue order; a null canvas only
     * logs them.
     */
    protected fun updateParameters(canvas: FullFrameManipRect?) {
        canvas?.config(saturation, luminance, hue, red, green, blue)
        Log.d(TAG, "$saturation, $luminance, $hue, $red, $green, $blue")
    }

}
