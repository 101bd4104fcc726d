/*
 * Picks which frames get inspected: every 30th frame normally, and every 3rd during a burst. A
 * suspicious result or a hardware hint opens the burst. Callers pass a clock value to each call,
 * and reset clears both the frame counter and the burst.
 */
package com.zalvetia.vcammini.system

internal class Tp2825InspectionSchedule {
    private var framesSinceSample = 0
    private var burstUntil = 0L

    @Synchronized
    fun reset() {
        framesSinceSample = 0
        burstUntil = 0L
    }

    @Synchronized
    fun onFrame(nowMs: Long): Boolean {
        framesSinceSample += 1
        val interval = if (nowMs < burstUntil) 3 else 30
        if (framesSinceSample < interval) return false
        framesSinceSample = 0
        return true
    }

    @Synchronized
    fun onResult(suspicious: Boolean, nowMs: Long) {
        if (suspicious) burstUntil = nowMs + BURST_MS
    }

    @Synchronized
    fun onHardwareHint(nowMs: Long) {
        burstUntil = nowMs + HINT_BURST_MS
    }

    @Synchronized
    fun diagnostics(nowMs: Long): String {
        val interval = if (nowMs < burstUntil) 3 else 30
        return "inspection_interval_frames=$interval burst_remaining_ms=${(burstUntil - nowMs).coerceAtLeast(0L)}"
    }

    private companion object {
        const val BURST_MS = 2_000L
        const val HINT_BURST_MS = 4_000L
    }
}

/**
 * True only when the hint time is set (non-negative), is not in the future, and is at most
 * windowMs old, boundary included.
 */
internal fun isRecentTp2825HardwareHint(
    nowMs: Long,
    hintAtMs: Long,
    windowMs: Long
): Boolean = hintAtMs >= 0L && nowMs >= hintAtMs && nowMs - hintAtMs <= windowMs
