/*
 * Classifies the video input of a TP2825 decoder from its debugfs register files, and sets picture
 * adjustments by writing register values through a root shell. checkCameraMode reads the presence
 * bit and the reg03 format bits and caches the mode. isSD, isHD, isNTSC and hasVideo answer from
 * that cache alone. Signal lock and presence come from a diagnostics helper polled with IRQ and
 * capture monitors, and lock changes are logged and then passed to one registered listener.
 */
package com.zalvetia.vcammini.system

import android.util.Log
import com.zalvetia.vcammini.activity.Vars.CAMERA_MODE
import com.zalvetia.vcammini.utils.Utils
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

class ImstlifeCameraChipImpl : CameraChip() {
    private val videoDiagnostics = Tp2825VideoDiagnostics(
        File(TP2825_DEV),
        File(TP2825_03_DEV),
        File("/sys/kernel/debug/tp2825/version"),
        ::reportVideoDiagnostic,
        onLockState = ::onLockStateChanged
    )
    /**
     * Every poll this monitor requests becomes a forced diagnostics poll, so lock and presence
     * refresh without waiting for the next regular pass.
     */
    private val irqMonitor = Tp2825IrqMonitor(
        File("/sys/kernel/debug/tp2825/irq_status"),
        File(TP2825_DEV),
        ::reportVideoDiagnostic,
        onEvent = { videoDiagnostics.poll(force = true) }
    )
    private val captureMonitor = RockchipCaptureMonitor(File("/sys/kernel/debug/rk_cif/capture_state"), ::reportVideoDiagnostic)

    /**
     * Volatile so that a listener installed on one thread is seen by onLockStateChanged when it
     * runs on another.
     */
    @Volatile
    private var videoLockListener: ((Tp2825LockState) -> Unit)? = null

    /**
     * Holds the mode from the last checkCameraMode call. It starts as NONE, so every mode query
     * reports no video until the first check.
     */
    private var mModeCached = CAMERA_MODE.NONE

    private var tp2825 = File("/sys/kernel/debug/tp2825/state_regs")
    private var tp2825_reg03 = File("/sys/kernel/debug/tp2825/state_reg03")

    override val cameraModeCached: CAMERA_MODE
        get() = mModeCached

    override fun isVideoSignalLocked(): Boolean = videoDiagnostics.stableSignalLocked

    override fun refreshVideoSignalLock(): Boolean {
        videoDiagnostics.poll(force = true)
        return videoDiagnostics.stableSignalLocked
    }

    override fun isVideoSignalPresent(): Boolean = videoDiagnostics.signalPresent

    override fun refreshVideoSignalPresent(): Boolean {
        videoDiagnostics.poll(force = true)
        return videoDiagnostics.signalPresent
    }

    override fun captureOutputTiming(reason: String) {
        captureMonitor.poll(force = true, reason = reason)
    }

    /**
     * The same force flag goes to all three monitors, while reason reaches only the capture
     * monitor.
     */
    override fun pollVideoSignalEvents(force: Boolean, reason: String) {
        irqMonitor.poll(force = force)
        videoDiagnostics.poll(force = force)
        captureMonitor.poll(force = force, reason = reason)
    }

    override fun setVideoLockListener(listener: (Tp2825LockState) -> Unit) {
        videoLockListener = listener
    }

    private fun onLockStateChanged(state: Tp2825LockState) {
        reportVideoDiagnostic("TP2825 lock state changed to $state")
        // Listener exceptions are caught and logged here rather than propagating into the poll
        // that reported the change.
        try {
            videoLockListener?.invoke(state)
        } catch (e: Exception) {
            Log.e(TAG, "Lock listener failed", e)
        }
    }

    private fun reportVideoDiagnostic(message: String) {
        Log.i(TAG, message)
        Logger.logI(Logger.Code.VIDEO, message)
    }

    @Synchronized
    override fun checkCameraMode(): Pair<CAMERA_MODE, CAMERA_MODE> {
        var newMode = CAMERA_MODE.NONE
        if (checkVideo()) {
            // SD needs reg03 low bits equal to 6 and HD needs 0 through 5, so the two never both
            // hold, and 7 gives NONE.
            val isSD = checkSD()
            val isHD = checkHD()
            // checkNTSC branches on the SD and HD results just read, not the mode cached by the
            // previous call.
            val isNTSC = checkNTSC(isSD, isHD)
            newMode = if (isSD) {
                if (isNTSC) CAMERA_MODE.SD_NTSC else CAMERA_MODE.SD_PAL
            } else if (isHD) {
                if (isNTSC) CAMERA_MODE.HD_NTSC else CAMERA_MODE.HD_PAL
            } else {
                CAMERA_MODE.NONE
            }
        }

        // Returns the previous mode and the new one, so callers can detect a transition. For
        // example, a cached SD_PAL with a clear presence bit returns (SD_PAL, NONE).
        val rs = Pair(mModeCached, newMode)

        mModeCached = newMode

        return rs
    }

    @Synchronized
    override fun setSharpness(delta: Int) {
        val def = 0x0
        setCameraParam(def, delta, "14")
    }

    @Synchronized
    override fun setBrightness(delta: Int) {
        val def = 0x0
        setCameraParam(def, delta, "10")
    }

    @Synchronized
    override fun setContrast(delta: Int) {
        val def = 0x40
        setCameraParam(def, delta, "11")
    }

    @Synchronized
    override fun setHue(delta: Int) {
        val def = 0xfa
        setCameraParam(def, delta, "13")
    }

    @Synchronized
    override fun setSatu(delta: Int) {
        val def = 0x4c
        setCameraParam(def, delta, "12")
    }

    override fun isNTSC(): Boolean {
        return mModeCached == CAMERA_MODE.HD_NTSC || mModeCached == CAMERA_MODE.SD_NTSC
    }

    override fun isSD(): Boolean {
        return mModeCached == CAMERA_MODE.SD_NTSC || mModeCached == CAMERA_MODE.SD_PAL
    }

    override fun isHD(): Boolean {
        return mModeCached == CAMERA_MODE.HD_NTSC || mModeCached == CAMERA_MODE.HD_PAL
    }

    override fun hasVideo(): Boolean {
        return mModeCached != CAMERA_MODE.NONE
    }

    /**
     * Adds delta times step to the register's default and writes the sum as hex. Contrast 0x40
     * with delta 2 gives 0x48, written 48. Brightness 0 with delta -1 gives -4, whose hex fffffffc
     * is cut to fc. Hue 0xfa with delta 2 gives 0x102, cut to 02. A sum of 4 is written as the
     * single digit 4.
     */
    @Synchronized
    private fun setCameraParam(def: Int, delta: Int, reg: String, step: Int = 4) {
        // Unsigned hex, keeping only the low byte for negative or oversized values
        var value: String = Integer.toHexString(def + delta * step)
        if (value.length > 2) {
            value = value.substring(value.length - 2)
        }
        val command = "echo " + reg + " " + value + " > " + TP2825_DEV
        Utils.su(command)
        Log.d("CameraParams", command)
    }

    /**
     * Video is present when bit 0x08 of the hex value in state_regs is set, and a read IOException
     * counts as no video.
     */
    @Synchronized
    private fun checkVideo(): Boolean {
        try {
            val reg01 = FileUtils.readFileToString(tp2825, Charset.defaultCharset())
            val s = StringUtils.trim(reg01)
            val regVal = Integer.parseInt(s, 16)
            return (regVal and 0x08) > 0
        } catch (e: IOException) {
            return false
        }
    }

    @Synchronized
    override fun clearRegAfterNoVideo() {
    }

    @Synchronized
    private fun checkNTSC(isSD: Boolean, isHD: Boolean): Boolean {
        // In SD, the input is NTSC when bit 0x01 of state_regs is set, and otherwise when bit 0x04
        // is clear. For example, 0x05 gives NTSC and 0x04 gives PAL.
        if (isSD) {
            try {
                val value = FileUtils.readFileToString(tp2825, Charset.defaultCharset())
                val s = StringUtils.trim(value)
                val regVal = Integer.parseInt(s, 16)
                if ((regVal and 0x01) > 0) return true

                return (regVal and 0x04) == 0
            } catch (e: IOException) {
                // A failed read defaults to NTSC, as does a format that is neither SD nor HD.
                return true
            }
        } else if (isHD) {
            val value: String
            try {
                value = FileUtils.readFileToString(tp2825_reg03, Charset.defaultCharset())
            } catch (e: IOException) {
                return true
            }

            val s = StringUtils.trim(value)
            val regVal = Integer.parseInt(s, 16) and 0x7

            // In HD, low three bits of 0, 2 or 4 mean NTSC, and any other value means PAL.
            return setOf(0x0, 0x2, 0x4).contains(regVal)
        }

        return true
    }

    /**
     * SD is detected when the low three bits of reg03 equal 6, for example 0x1e. A failed read
     * means not SD.
     */
    @Synchronized
    private fun checkSD(): Boolean {
        val value: String
        try {
            value = FileUtils.readFileToString(tp2825_reg03, Charset.defaultCharset())
        } catch (e: IOException) {
            return false
        }
        val s = StringUtils.trim(value)
        val regVal = Integer.parseInt(s, 16)
        return (regVal and 0x07) == 0x6
    }

    @Synchronized
    private fun checkHD(): Boolean {
        val value: String
        try {
            value = FileUtils.readFileToString(tp2825_reg03, Charset.defaultCharset())
        } catch (e: IOException) {
            return false
        }

        val s = StringUtils.trim(value)
        val regVal = Integer.parseInt(s, 16) and 0x7
        return regVal in 0..5
    }

    companion object {
        private const val TAG = "ImstlifeCameraChipImpl"
        private const val TP2825_DEV = "/sys/kernel/debug/tp2825/state_regs"
        private const val TP2825_03_DEV = "/sys/kernel/debug/tp2825/state_reg03"
        private const val TP2825_ALL_REG_DEV = "/sys/kernel/debug/tp2825/register"
    }
}
