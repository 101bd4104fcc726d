/*
 * Keeps the handlers of encoded frames and calls them, in the order they were added, with data,
 * SPS, PPS and timestamp. Each handler gets its own copies of the three arrays, since a handler
 * may change them in place. The handlers are called outside the lock, so a handler may add or
 * remove handlers, and removing one never waits for a running call.
 */
package com.zalvetia.vcam.shared.media.gles

class FrameHandlerManager {
    private val handlers = LinkedHashMap<Int, (ByteArray, ByteArray, ByteArray, Long) -> Unit>()

    // Last id handed out, so ids stay unique after removals
    private var lastHandlerId = 0

    /**
     * Ids start at 1 and are never reused.
     */
    @Synchronized
    fun addHandler(h: (ByteArray, ByteArray, ByteArray, Long) -> Unit): Int {
        lastHandlerId += 1
        handlers[lastHandlerId] = h
        return lastHandlerId
    }

    @Synchronized
    fun removeHandler(id: Int) {
        handlers.remove(id)
    }

    @Synchronized
    fun clearHandlers() {
        handlers.clear()
    }

    /**
     * Calls the handlers registered when the call starts.
     */
    fun call(data: ByteArray, sps: ByteArray, pps: ByteArray, ts: Long) {
        val current = synchronized(this) { handlers.values.toList() }
        for (h in current) {
            h(data.copyOf(), sps.copyOf(), pps.copyOf(), ts)
        }
    }
}
