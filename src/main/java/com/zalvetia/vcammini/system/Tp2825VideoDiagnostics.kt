/*
 * Reads three hex register values from files on each poll, derives lock flags and a format label,
 * and emits a one-line snapshot through report. An unchanged snapshot is re-sent only after 5 s or
 * when forced, while onLockState fires only when the derived lock state changes. poll is
 * synchronized because it updates the last-seen fields. signalPresent and stableSignalLocked are
 * volatile so other threads see the newest poll.
 */
package com.zalvetia.vcammini.system

import java.io.File

/**
 * Compact TP2825 VI-status diagnostics.
 *
 * Register 0x01 reports the loss/lock flags and register 0x03 reports the
 * video standard (CVSTD) and equalizer gain seen by the decoder.
 */
class Tp2825VideoDiagnostics(
    private val videoStatus: File,
    private val formatStatus: File,
    private val chipVersion: File,
    private val report: (String) -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onLockState: (Tp2825LockState) -> Unit = {}
) {
    private var lastSnapshot: String? = null
    private var lastReportAt: Long? = null
    private var lastLockState: Tp2825LockState? = null
    @Volatile var signalPresent = false
        private set
    @Volatile var stableSignalLocked = false
        private set

    @Synchronized fun poll(force: Boolean = false) {
        val status = readRegister(videoStatus)
        val format = readRegister(formatStatus)
        // Full lock requires video_loss clear and VLOCK, HLOCK, SLOCK and VDET all set. An
        // unreadable register compares null with 0x78 and yields false.
        stableSignalLocked = status?.and(0xF8) == 0x78
        signalPresent = status?.and(0xA8) == 0x28
        val chip = when (readRegister(chipVersion)) {
            0 -> "TP2825"
            1 -> "TP2825B"
            else -> "unknown"
        }
        val detectedFormat = when (format?.and(0x07)) {
            0 -> "1280x720p nominal_input_fps=60"
            1 -> "1280x720p nominal_input_fps=50"
            2 -> "1920x1080p nominal_input_fps=30"
            3 -> "1920x1080p nominal_input_fps=25"
            4 -> "1280x720p nominal_input_fps=30"
            5 -> "1280x720p nominal_input_fps=25"
            // Code 6 picks its SD label from bit 0x04 of the status register, so this label also
            // depends on the status read succeeding.
            6 -> status?.let { if (it and 0x04 != 0) "SD_PAL nominal_input_fps=25" else "SD_NTSC nominal_input_fps=29.97" } ?: "SD nominal_input_fps=unknown"
            else -> "unknown nominal_input_fps=unknown"
        }
        val locked = status?.let { it and 0xE8 == 0x68 }
        val lockState = lockState(status)
        val snapshot = "TP2825 diagnostics chip=$chip status01=${status.hex()} status03=${format.hex()} " +
            "video_loss=${status.flag(0x80)} VLOCK=${status.flag(0x40)} HLOCK=${status.flag(0x20)} " +
            "SLOCK=${status.flag(0x10)} VDET=${status.flag(0x08)} progressive=${status.flag(0x02)} " +
            "signal_locked=${locked ?: "unknown"} lock_state=$lockState signal_present=$signalPresent " +
            "full_lock=$stableSignalLocked CVSTD=${format?.and(0x07) ?: "unknown"} " +
            "EQGAIN=${format?.ushr(4) ?: "unknown"} detected_format=$detectedFormat format_source=CVSTD"
        val now = nowMs()
        // When lastReportAt is null the let gives null, and null != false is true, so the first
        // poll always reports.
        val shouldReport = force || snapshot != lastSnapshot ||
            lastReportAt?.let { now - it >= 5_000L } != false
        if (shouldReport) {
            report(snapshot)
            lastSnapshot = snapshot
            lastReportAt = now
        }
        if (lockState != lastLockState) {
            lastLockState = lockState
            onLockState(lockState)
        }
    }

    private fun lockState(status: Int?): Tp2825LockState {
        if (status == null) return Tp2825LockState.UNKNOWN
        return when (status and 0x70) {
            0x70 -> Tp2825LockState.LOCKED
            // With no lock bits set, VDET alone separates WEAK from ABSENT. For example, 0x08
            // gives WEAK and 0x80 gives ABSENT.
            0x00 -> if (status and 0x08 != 0) Tp2825LockState.WEAK else Tp2825LockState.ABSENT
            else -> Tp2825LockState.PARTIAL
        }
    }

    private fun readRegister(file: File): Int? = try {
        // Text that cannot be parsed, values outside one byte, and any read failure all become
        // null, which the snapshot shows as unknown or unavailable.
        file.readText(Charsets.US_ASCII).trim().toInt(16).takeIf { it in 0..255 }
    } catch (_: Exception) { null }

    private fun Int?.hex(): String = this?.let { "0x%02x".format(it) } ?: "unavailable"
    private fun Int?.flag(mask: Int): String = this?.let { (it and mask != 0).toString() } ?: "unknown"
}
