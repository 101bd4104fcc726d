/*
 * Run as a callback, this creates the video surface for the requested camera mode only when the
 * chip's cached mode already matches it. If the modes differ, it resets the activity's modeSettle
 * instead and creates no surface.
 */
package com.zalvetia.vcammini.activity.recording

import com.zalvetia.vcammini.activity.Vars
import com.zalvetia.vcammini.system.CameraChip

internal class VideoSurfaceModeAction(
    private val chip: CameraChip,
    private val newMode: Vars.CAMERA_MODE,
    private val activity: RecordActivity
) : () -> Unit {
    override fun invoke() {
        val actualCameraMode: Vars.CAMERA_MODE = chip.cameraModeCached
        if (actualCameraMode == newMode) {
            activity.createVideoSurface(newMode)
        } else {
            activity.modeSettle.reset()
        }
    }
}
