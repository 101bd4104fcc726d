/*
 * Counts consecutive sightings of one mode under the instance lock, and a null mode clears the
 * streak.
 */
package com.zalvetia.vcammini.system

// Rejects transient modes that briefly appear while a source is settling:
// a mode must be seen on several consecutive inspections before it is used.
internal class Tp2825ModeSettle(private val required: Int = 3) {
    private var mode: Int? = null
    private var ticks = 0

    @Synchronized
    fun reset() {
        mode = null
        ticks = 0
    }

    // Returns true when usableMode has been observed enough times to trust.
    @Synchronized
    fun observe(usableMode: Int?): Boolean {
        if (usableMode == null) {
            reset()
            return false
        }
        // A changed mode restarts the count at 1, and the count caps at required. With required 3,
        // A, A, A returns false, false, true.
        ticks = if (usableMode == mode) (ticks + 1).coerceAtMost(required) else 1
        mode = usableMode
        return ticks >= required
    }
}
