/*
 * Lets only the most recent begin() start a recording. Each begin or cancel advances a generation
 * counter, and runIfCurrent runs start at most once, only for the latest token and only while it
 * is still pending.
 */
package com.zalvetia.vcammini.activity.recording

class RecordingStartGuard {
    private var generation: Long = 0L
    private var pending = false

    @Synchronized
    fun begin(): Long {
        pending = true
        return ++generation
    }

    @Synchronized
    fun cancel() {
        pending = false
        ++generation
    }

    @Synchronized
    fun runIfCurrent(token: Long, start: () -> Unit): Boolean {
        // Example: begin returns 1 and cancel moves the generation to 2, so runIfCurrent(1)
        // returns false. A second runIfCurrent with the current token also fails, because pending
        // is cleared.
        if (!pending || token != generation) return false
        pending = false
        // start runs while this instance's lock is held, so begin and cancel wait until it
        // returns.
        start()
        return true
    }
}
