/*
 * Drives the recovery policy with samples marked suspicious or not, timed in milliseconds, and
 * checks when observe answers that a restart is due. Unarmed suspicious samples must be spread out
 * within a 1.5 s window, while an armed one can confirm at once. Each restart sets a cooldown, 2 s
 * and then 5 s, that resetHistory does not clear; normal samples afterwards end the wait for
 * health and later clear the attempt count.
 */
package com.zalvetia.vcammini.system

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Tp2825FrameRecoveryPolicyTest {
    @Test
    fun restartNeedsWarmUpAndSuspiciousSamplesSpreadWithinTheWindow() {
        val policy = Tp2825FrameRecoveryPolicy()
        assertFalse(policy.observe(true, 0L))
        assertFalse(policy.observe(true, 300L))
        assertTrue(policy.observe(true, 600L))

        val spread = Tp2825FrameRecoveryPolicy()
        spread.observe(false, 0L)
        spread.observe(false, 100L)
        assertFalse(spread.observe(true, 200L))
        // Two samples 400 ms apart are not yet enough.
        assertFalse(spread.observe(true, 600L))
        // Both earlier samples fell out of the 1.5 s window.
        assertFalse(spread.observe(true, 2_200L))
        assertTrue(spread.diagnostics(2_200L).contains("suspicious_samples_in_window=1 "))
        // 2,200 and 2,700 are 500 ms apart, which is enough where the 400 ms between 200 and 600
        // was not.
        assertTrue(spread.observe(true, 2_700L))
    }

    @Test
    fun hintConfirmsAtOnceAndRestartsBackOffAcrossHistoryResets() {
        val policy = Tp2825FrameRecoveryPolicy()
        policy.observe(false, 0L)
        policy.observe(false, 100L)
        assertFalse(policy.observe(false, 150L, armed = true))
        assertTrue(policy.observe(true, 200L, armed = true))
        assertTrue(policy.awaitingHealthy)

        policy.resetHistory()
        assertFalse(policy.observe(true, 300L, armed = true))
        assertFalse(policy.observe(true, 400L, armed = true))
        assertFalse(policy.observe(true, 2_199L, armed = true))
        assertTrue(policy.diagnostics(2_199L).contains("decision=cooldown recovery_attempts=1"))
        // 2,200 is 2 s after the restart at 200, so the first cooldown is over.
        assertTrue(policy.observe(true, 2_200L, armed = true))

        // The second attempt waits 5 s.
        policy.observe(true, 2_300L, armed = true)
        policy.observe(true, 2_400L, armed = true)
        assertFalse(policy.observe(true, 7_199L, armed = true))
        assertFalse(policy.canRetry(7_199L))
        // 7,200 is 5 s after the restart at 2,200.
        assertTrue(policy.observe(true, 7_200L, armed = true))
    }

    @Test
    fun healthyStreakEndsTheWaitAndThenForgetsAttempts() {
        val policy = Tp2825FrameRecoveryPolicy()
        policy.observe(true, 0L)
        policy.observe(true, 300L)
        assertTrue(policy.observe(true, 600L))
        policy.observe(false, 700L)
        policy.observe(false, 800L)
        assertTrue(policy.awaitingHealthy)
        // The third normal sample in a row ends the wait.
        policy.observe(false, 900L)
        assertFalse(policy.awaitingHealthy)
        assertTrue(policy.diagnostics(900L).contains("recovery_attempts=1"))
        // These are samples 4 to 30 of the normal streak; by the 30th the attempt count is back to
        // 0.
        for (i in 4..30) policy.observe(false, 900L + i)
        assertTrue(policy.diagnostics(1_000L).contains("recovery_attempts=0"))
    }
}
