/*
 * Decides when a run of suspicious frames justifies restarting capture, and paces those restarts.
 * Each observe call slides a 1.5 s window of suspicious timestamps, updates a three-bit history
 * and a healthy streak, and returns true only when the decision is restart_requested. Restarts
 * back off by attempt count, and diagnostics formats the same state for logging.
 */
package com.zalvetia.vcammini.system

import java.util.ArrayDeque

class Tp2825FrameRecoveryPolicy {
    private companion object {
        val BACKOFF_MS = longArrayOf(2_000, 5_000, 10_000, 30_000)
        const val HEALTHY_RESET_SAMPLES = 30
    }

    private val suspiciousTimes = ArrayDeque<Long>()
    private var armedHint = false
    private var history = 0
    /**
     * Keeps the bits that led to the latest decision after history is zeroed by a restart, for
     * diagnostics.
     */
    private var observedHistory = 0
    private var samples = 0
    private var healthy = 0
    private var attempts = 0
    private var lastAttempt: Long? = null
    var awaitingHealthy = false
        private set

    private var observedSuspiciousCount = 0
    private var evidenceSpanMs = 0L
    private var decision = "warming_up"

    /**
     * Clears the evidence but not attempts or lastAttempt, so the backoff carries over.
     */
    fun resetHistory() {
        history = 0
        observedHistory = 0
        samples = 0
        healthy = 0
        suspiciousTimes.clear()
        observedSuspiciousCount = 0
        evidenceSpanMs = 0L
        decision = "warming_up"
    }

    /**
     * Indexed by attempts - 1 and clamped, so zero attempts gives 2000 and a fifth or later
     * attempt stays at 30000.
     */
    private val cooldownMs: Long
        get() =
            BACKOFF_MS[(attempts - 1)
                .coerceIn(BACKOFF_MS.indices)]

    fun canRetry(nowMs: Long): Boolean {
        val last = lastAttempt
        return last == null ||
            nowMs - last >= cooldownMs
    }

    fun diagnostics(nowMs: Long): String {
        val remaining = lastAttempt?.let {
            (cooldownMs - (nowMs - it))
                .coerceAtLeast(0L)
        } ?: 0L

        return "confirmation_history=" +
            Integer
                .toBinaryString(observedHistory)
                .padStart(3, '0') +
            " decision=$decision" +
            " recovery_attempts=$attempts" +
            " cooldown_remaining_ms=$remaining" +
            " healthy_samples=$healthy" +
            " retry_cooldown_ms=$cooldownMs" +
            " confirmation_window_ms=1500" +
            " suspicious_samples_in_window=" +
                observedSuspiciousCount +
            " evidence_span_ms=$evidenceSpanMs" +
            " lock_hint_armed=$armedHint"
    }

    fun observe(
        suspicious: Boolean,
        nowMs: Long,
        armed: Boolean = false
    ): Boolean {
        samples++
        armedHint = armed

        // Timestamps older than 1.5 s are dropped before the new one is added.
        while (
            suspiciousTimes.isNotEmpty() &&
            nowMs - suspiciousTimes.first > 1_500L
        ) {
            suspiciousTimes.removeFirst()
        }
        if (suspicious) {
            suspiciousTimes.addLast(nowMs)
        }

        observedSuspiciousCount =
            suspiciousTimes.size
        evidenceSpanMs =
            if (suspiciousTimes.isEmpty()) {
                0L
            } else {
                nowMs - suspiciousTimes.first
            }

        history =
            ((history shl 1) or
                if (suspicious) 1 else 0) and 0b111

        observedHistory = history

        healthy =
            if (suspicious) 0 else healthy + 1

        if (healthy >= 3) {
            awaitingHealthy = false
        }
        if (healthy >= HEALTHY_RESET_SAMPLES) {
            attempts = 0
        }

        // Example: suspicious samples at 0, 300 and 600 ms give three in a window spanning 600 ms,
        // which confirms; samples at 0 and 400 ms span only 400 ms and stay confirming. An armed
        // hint confirms at once.
        val confirmed =
            armed || (
                suspiciousTimes.size >= 2 &&
                    evidenceSpanMs >= 500L
                )
        val lastAttemptAt = lastAttempt

        decision =
            when {
                // samples is already incremented here, so the first two observations after
                // creation or a restart only warm up.
                samples < 3 -> "warming_up"
                !suspicious -> "healthy"
                !confirmed -> "confirming"
                lastAttemptAt != null &&
                    nowMs - lastAttemptAt <
                    cooldownMs -> "cooldown"
                else -> "restart_requested"
            }

        if (decision != "restart_requested") {
            return false
        }

        // Counting the attempt lengthens the next cooldown, and clearing the window, history and
        // samples makes the next restart need fresh evidence.
        attempts++
        lastAttempt = nowMs
        awaitingHealthy = true
        suspiciousTimes.clear()
        history = 0
        samples = 0
        return true
    }
}
