/*
 * Feeds the signal loss policy ticks of camera open, signal NONE, locked on the open mode and the
 * time in ms, and checks each decision returned. A loss holds for 8 s and then tears down, and a
 * new window follows. Three locked ticks in a row give one restart, then normal. A closed camera
 * or another mode ends the loss.
 */
package com.zalvetia.vcammini.system

import com.zalvetia.vcammini.system.Tp2825SignalLossPolicy.Decision.HOLD
import com.zalvetia.vcammini.system.Tp2825SignalLossPolicy.Decision.NORMAL
import com.zalvetia.vcammini.system.Tp2825SignalLossPolicy.Decision.RESTART
import com.zalvetia.vcammini.system.Tp2825SignalLossPolicy.Decision.TEARDOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Tp2825SignalLossPolicyTest {
    @Test
    fun lossHoldsThroughGraceThenTearsDownAndStartsOver() {
        val policy = Tp2825SignalLossPolicy()
        assertEquals(NORMAL, policy.onTick(true, false, true, 0L))
        assertEquals(HOLD, policy.onTick(true, true, false, 1_000L))
        assertEquals(HOLD, policy.onTick(true, true, false, 8_999L))
        // The loss began at 1,000, so 9,000 closes the 8 s grace window, while 8,999 was still
        // inside it.
        assertEquals(TEARDOWN, policy.onTick(true, true, false, 9_000L))
        // The teardown reset the loss, so the next NONE opens a new grace window.
        assertEquals(HOLD, policy.onTick(true, true, false, 9_300L))
        // 17,000 is within 8 s of 9,300, so the decision is still HOLD.
        assertEquals(HOLD, policy.onTick(true, true, false, 17_000L))
    }

    @Test
    fun relockNeedsConsecutiveLockedTicksOnTheOpenMode() {
        val policy = Tp2825SignalLossPolicy()
        assertEquals(HOLD, policy.onTick(true, true, false, 0L))
        assertEquals(HOLD, policy.onTick(true, false, true, 300L))
        assertEquals(HOLD, policy.onTick(true, false, true, 600L))
        // A NONE tick in between zeroes the count.
        assertEquals(HOLD, policy.onTick(true, true, false, 900L))
        assertEquals(HOLD, policy.onTick(true, false, true, 1_200L))
        assertEquals(HOLD, policy.onTick(true, false, true, 1_500L))
        // This is the third locked tick in a row since the NONE at 900.
        assertEquals(RESTART, policy.onTick(true, false, true, 1_800L))
        assertEquals(NORMAL, policy.onTick(true, false, true, 2_100L))
    }

    @Test
    fun closedCameraOrAnotherModeEndsTheLoss() {
        val policy = Tp2825SignalLossPolicy()
        assertEquals(HOLD, policy.onTick(true, true, false, 0L))
        assertEquals(NORMAL, policy.onTick(false, true, false, 300L))
        assertEquals(HOLD, policy.onTick(true, true, false, 8_000L))
        // Not NONE and not locked on the open mode: a mode change, left to the mode switch.
        assertEquals(NORMAL, policy.onTick(true, false, false, 8_300L))
        // Had the loss from 8,000 stayed open, 16,100 would be past its 8 s window; the NORMAL at
        // 8,300 ended it.
        assertEquals(HOLD, policy.onTick(true, true, false, 16_100L))
    }

    @Test
    fun actionsApplyOnlyWhenFreshReadingsStillAgree() {
        // TEARDOWN applies with false, false, true, but not once the second flag turns true or the
        // third false. RESTART applies with true, true, false, but not once either of the first
        // two turns false. HOLD is not applied even with all flags true.
        assertTrue(shouldApplySignalLossAction(TEARDOWN, false, false, true))
        assertFalse(shouldApplySignalLossAction(TEARDOWN, false, true, true))
        assertFalse(shouldApplySignalLossAction(TEARDOWN, false, false, false))
        assertTrue(shouldApplySignalLossAction(RESTART, true, true, false))
        assertFalse(shouldApplySignalLossAction(RESTART, true, false, false))
        assertFalse(shouldApplySignalLossAction(RESTART, false, true, false))
        assertFalse(shouldApplySignalLossAction(HOLD, true, true, true))
    }
}
