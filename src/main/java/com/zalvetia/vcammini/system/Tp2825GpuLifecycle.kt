/*
 * Tracks the GPU context for one bound owner. Only that owner's context creation raises the
 * revision and clears the backoff. Failures push out a retry time that canAttempt checks, and
 * every method locks the instance.
 */
package com.zalvetia.vcammini.system

internal class Tp2825GpuLifecycle {
    private var owner: Any? = null
    private var revision = 0L
    private var failures = 0
    private var retryAt = 0L

    @Synchronized
    fun bind(owner: Any) {
        this.owner = owner
    }

    @Synchronized
    fun owns(owner: Any): Boolean = this.owner === owner

    @Synchronized
    fun contextCreated(owner: Any): Boolean {
        if (!owns(owner)) return false
        revision += 1L
        failures = 0
        retryAt = 0L
        return true
    }

    @Synchronized
    fun canAttempt(nowMs: Long): Boolean = nowMs >= retryAt

    @Synchronized
    fun isRetry(): Boolean = failures > 0

    @Synchronized
    fun failed(nowMs: Long): Long {
        failures += 1
        // The delay doubles from 1000 ms with each consecutive failure. One, two and three
        // failures give 1000, 2000 and 4000 ms. The shift stops at 4, so 16000 ms is clipped to
        // 10000.
        val delay = (1_000L shl (failures - 1).coerceAtMost(4)).coerceAtMost(10_000L)
        retryAt = nowMs + delay
        return delay
    }

    @Synchronized
    fun succeeded(): Boolean {
        val recovered = failures > 0
        failures = 0
        retryAt = 0L
        return recovered
    }

    @Synchronized
    fun diagnostics(nowMs: Long): String {
        return "gpu_context_generation=$revision gpu_consecutive_failures=$failures " +
            "gpu_retry_remaining_ms=${(retryAt - nowMs).coerceAtLeast(0L)}"
    }
}
