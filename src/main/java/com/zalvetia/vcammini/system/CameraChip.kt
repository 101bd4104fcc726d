/*
 * Defines what a camera video chip must offer: mode detection, signal checks and picture
 * adjustments, behind one process-wide instance. Optional signal-lock and polling hooks default to
 * doing nothing or reporting false. The refresh methods fall back to the plain queries, so
 * subclasses override only what their hardware supports.
 */
package com.zalvetia.vcammini.system

import com.zalvetia.vcammini.activity.Vars
import kotlin.jvm.JvmStatic

abstract class CameraChip {
    companion object {
        const val DEFAULT_INTERVAL: Int = 10
        const val DEFAULT_MAX: Int = 120
        /**
         * Evaluated once when the companion initialises, before instance.
         */
        private val platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts()
        /**
         * Always an ImstlifeCameraChipImpl, since the setter is private and nothing shown
         * reassigns it.
         */
        @JvmStatic
        var instance: CameraChip = ImstlifeCameraChipImpl()
            get() {
                return field
            }
            private set
    }

    abstract fun checkCameraMode(): Pair<Vars.CAMERA_MODE, Vars.CAMERA_MODE>

    abstract val cameraModeCached: Vars.CAMERA_MODE

    abstract fun isNTSC(): Boolean

    abstract fun isSD(): Boolean

    abstract fun isHD(): Boolean

    abstract fun hasVideo(): Boolean

    open fun pollVideoSignalEvents(force: Boolean = false, reason: String = "periodic") {
    }

    open fun captureOutputTiming(reason: String) {
    }

    open fun isVideoSignalLocked(): Boolean = false

    /**
     * Without an override, a refresh just repeats the plain query and reads no new state.
     */
    open fun refreshVideoSignalLock(): Boolean = isVideoSignalLocked()

    open fun isVideoSignalPresent(): Boolean = false

    open fun refreshVideoSignalPresent(): Boolean = isVideoSignalPresent()

    open fun setVideoLockListener(listener: (Tp2825LockState) -> Unit) {
    }

    abstract fun setBrightness(value: Int)

    abstract fun setHue(value: Int)

    abstract fun setContrast(value: Int)

    abstract fun setSharpness(value: Int)

    abstract fun setSatu(value: Int)

    abstract fun clearRegAfterNoVideo()

    /**
     * Carries an optional cause exception.
     */
    class CameraNotProvideException : Exception {
        constructor() : super()

        constructor(exception: Exception?) : super(exception)
    }
}
