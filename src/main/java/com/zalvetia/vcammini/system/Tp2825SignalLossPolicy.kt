/*
 * Turns periodic decoder readings into a decision. A loss of signal opens a grace window in which
 * the caller is told to hold. If the loss lasts graceMs, the result is TEARDOWN. If several
 * consecutive ticks detect the open mode, the result is RESTART. shouldApplySignalLossAction then
 * gates that decision on the lock state, and all policy state is guarded by the instance monitor.
 */
package com.zalvetia.vcammini.system

class Tp2825SignalLossPolicy(
    private val graceMs: Long = 8_000L,
    private val relockConfirmTicks: Int = 3
) {
    enum class Decision { NORMAL, HOLD, RESTART, TEARDOWN }

    private var lossSince: Long? = null
    private var relockTicks = 0

    @Synchronized fun reset() { lossSince = null; relockTicks = 0 }

    @Synchronized fun diagnostics(nowMs: Long): String {
        val age = lossSince?.let { nowMs - it } ?: 0L
        return "signal_loss_ms=$age grace_ms=$graceMs relock_ticks=$relockTicks/$relockConfirmTicks"
    }

    @Synchronized fun onTick(
        cameraOpen: Boolean,
        detectedNone: Boolean,
        detectedMatchesOpen: Boolean,
        nowMs: Long
    ): Decision = when {
        !cameraOpen -> { reset(); Decision.NORMAL }
        lossSince == null && !detectedNone -> Decision.NORMAL
        lossSince == null -> { lossSince = nowMs; Decision.HOLD }
        // Any tick that detects nothing zeroes the relock count, so a relock needs consecutive
        // matches. For example, a loss first seen at 1000 reaches TEARDOWN at tick 9000 with the
        // default grace.
        detectedNone -> { relockTicks = 0; if (nowMs - lossSince!! >= graceMs) { reset(); Decision.TEARDOWN } else Decision.HOLD }
        detectedMatchesOpen -> { relockTicks++; if (relockTicks >= relockConfirmTicks) { reset(); Decision.RESTART } else Decision.HOLD }
        else -> { reset(); Decision.NORMAL }
    }
}

fun shouldApplySignalLossAction(
    decision: Tp2825SignalLossPolicy.Decision,
    modeMatches: Boolean,
    stableLocked: Boolean,
    detectedNone: Boolean
): Boolean = when (decision) {
    Tp2825SignalLossPolicy.Decision.TEARDOWN -> detectedNone && !stableLocked
    Tp2825SignalLossPolicy.Decision.RESTART -> stableLocked && modeMatches
    else -> false
}
