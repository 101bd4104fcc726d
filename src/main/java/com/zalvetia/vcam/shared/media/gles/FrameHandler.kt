/*
 * Runs a CountingHandler on its own HandlerThread, named after the FrameHandler, and feeds it
 * START, FRAME_ARRIVAL and STOP messages. start creates the thread and the handler through the
 * factory; stop sends STOP, lets the thread finish what is queued and forgets both, so the next
 * start gets a fresh handler. Frames are dropped while nothing is started. overflow() reports
 * whether maxQueue frames are still waiting on the thread.
 */
package com.zalvetia.vcam.shared.media.gles

import android.opengl.EGLContext
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.util.concurrent.atomic.AtomicInteger

class FrameHandler(
    private val name: String,
    private val maxQueue: Int,
    private val factory: (Looper) -> CountingHandler,
) {
    companion object {
        /**
         * Message codes: msg.what is the ordinal.
         */
        enum class LooperMsg { START, STOP, FRAME_ARRIVAL }

        /**
         * Every message carries one. START has ctx, FRAME_ARRIVAL has timestamp.
         */
        class VideoMsg(val ctx: EGLContext?, val timestamp: Long)

        /**
         * Counts the FRAME_ARRIVAL messages sent to it and not yet handled. Subclasses handle
         * the messages in handleMessageWithCount.
         */
        abstract class CountingHandler(looper: Looper) : Handler(looper) {
            val pendingFrames = AtomicInteger()

            abstract fun isStarted(): Boolean

            abstract fun handleMessageWithCount(msg: Message)

            final override fun handleMessage(msg: Message) {
                try {
                    handleMessageWithCount(msg)
                } finally {
                    if (msg.what == LooperMsg.FRAME_ARRIVAL.ordinal) {
                        pendingFrames.decrementAndGet()
                    }
                }
            }
        }
    }

    private var thread: HandlerThread? = null
    @Volatile
    private var handler: CountingHandler? = null

    /**
     * START carries width in arg1, height in arg2 and ctx in a VideoMsg.
     */
    @Synchronized
    fun start(ctx: EGLContext, width: Int, height: Int) {
        val h = handler ?: HandlerThread(name).let { t ->
            t.start()
            thread = t
            factory(t.looper).also { handler = it }
        }
        h.sendMessage(h.obtainMessage(LooperMsg.START.ordinal, width, height, VideoMsg(ctx, 0)))
    }

    /**
     * Does nothing when not started.
     */
    @Synchronized
    fun stop() {
        val h = handler ?: return
        h.sendMessage(h.obtainMessage(LooperMsg.STOP.ordinal, VideoMsg(null, 0)))
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /**
     * FRAME_ARRIVAL carries texId in arg1 and timestamp in a VideoMsg. The texture was already
     * drawn with transform, so the transform is not passed on.
     */
    @Synchronized
    fun frameAvailable(texId: Int, transform: FloatArray, timestamp: Long) {
        val h = handler ?: return
        if (!h.isStarted()) return
        h.pendingFrames.incrementAndGet()
        if (!h.sendMessage(h.obtainMessage(LooperMsg.FRAME_ARRIVAL.ordinal, texId, 0, VideoMsg(null, timestamp)))) {
            h.pendingFrames.decrementAndGet()
        }
    }

    fun overflow(): Boolean = (handler?.pendingFrames?.get() ?: 0) >= maxQueue
}
