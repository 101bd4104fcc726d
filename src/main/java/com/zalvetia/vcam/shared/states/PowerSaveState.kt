/*
 * Keeps two deadlines, one for turning the lights off and one for powering off, and each touch
 * call pushes its deadline five minutes past the current clock. The should methods compare the
 * clock against those deadlines, so callers touch on activity and poll the should methods to
 * decide when to act.
 */
package com.zalvetia.vcam.shared.states

import android.util.Log

import java.util.Date

import kotlin.math.abs

class PowerSaveState {
    companion object {
        const val TAG = "PowerSaveState"

        // 5min, for auto save power by turning the lights off.
        const val LIGHT_OFF = 1000 * 60 * 5

        // 5min, for auto save power by turning off the power.
        const val POWER_OFF = 1000 * 60 * 5

        // a valid value is within 24 hours
        const val SAFE_GUARD = 1000 * 60 * 60 * 24
    }

    /**
     * Both deadlines start at 0, so until a touch call runs, the clock is past them, but the
     * should checks refuse a deadline more than 24 hours away from the clock.
     */
    private var lightsOffAt: Long = 0
    private var powerOffAt: Long = 0

    @Synchronized
    fun touchLightsOffTime(now: Long? = null) {
        // Example: now = 1,000,000 gives a deadline of 1,300,000, and a null argument uses the
        // current clock instead.
        lightsOffAt = (now ?: System.currentTimeMillis()) + LIGHT_OFF
        Log.d(TAG, "Auto Lights off time: " + Date(lightsOffAt))
    }

    @Synchronized
    fun touchPowerOffTime(now: Long? = null) {
        powerOffAt = (now ?: System.currentTimeMillis()) + POWER_OFF
        Log.i(TAG, "Auto Power off time: " + Date(powerOffAt))
    }

    @Synchronized
    fun shouldSaveLightPower(): Boolean {
        val now = System.currentTimeMillis()
        return (now > lightsOffAt) && safeCheck(lightsOffAt)
    }

    @Synchronized
    fun shouldSavePowerTurnOff(): Boolean {
        val now = System.currentTimeMillis()
        // The logged value is negative while the deadline is still ahead.
        Log.d(TAG, "Remain " + (now - powerOffAt) + " to power off.")
        return (now > powerOffAt) && safeCheck(powerOffAt)
    }

    /**
     * Returns true when time lies within 24 hours of a fresh clock reading, in either direction.
     */
    private fun safeCheck(time: Long): Boolean {
        return abs(System.currentTimeMillis() - time) < SAFE_GUARD
    }
}
