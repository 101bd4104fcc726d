/*
 * Records a timing capture on the shared CameraChip, tagged image_suspect when the frame is
 * flagged suspicious and image_normal otherwise.
 */
package com.zalvetia.vcammini.activity.recording

import com.zalvetia.vcammini.system.CameraChip

internal object FrameInspectorTiming : (Boolean) -> Unit {
    override fun invoke(suspicious: Boolean) {
        CameraChip.instance.captureOutputTiming(
            if (suspicious) "image_suspect" else "image_normal"
        )
    }
}
