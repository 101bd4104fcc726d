/*
 * Estimates frames per second from the timestamps of recent touch calls, kept in a queue covering
 * periodSecond seconds. touch records the time, bumps a counter and prunes stamps older than the
 * window. getRealTimeFps divides the remaining count by the window length.
 */
package com.zalvetia.vcam.shared.media

import com.zalvetia.vcam.shared.Utils
import com.zalvetia.vcam.shared.domain.Model
import java.util.LinkedList
import java.util.Queue
import kotlin.math.roundToInt

class FpsCalculator(private val periodSecond: Int) {
    private var idx = 0
    var mValid = false
    var period = periodSecond * 1000
    private val mTouchedTimeStamp: Queue<Long> = LinkedList()

    @Synchronized
    fun reset() {
        mTouchedTimeStamp.clear()
    }

    /**
     * idx counts every touch and is not cleared by reset.
     */
    fun callForEvery(frameCount: Int, cb: () -> Unit) {
        if (idx % frameCount == 0) {
            cb()
        }
    }

    fun print(frameCount: Int, prefix: String) {
        if (idx % frameCount == 0) {
            Utils.d(Model.UTILS, "${Thread.currentThread().name} $prefix FPS: ${getRealTimeFps()}")
        }
    }

    @Synchronized
    fun refresh(now: Long) {
        val iter = mTouchedTimeStamp.iterator();
        while (iter.hasNext()) {
            val o = iter.next()
            if (now - o > period) {
                iter.remove()
                // The rate only becomes valid once the first stamp ages out, meaning the window
                // has filled once.
                if (!mValid) {
                    mValid = true
                }
            } else {
                break;
            }
        }
    }

    @Synchronized
    fun touch() {
        val now = System.currentTimeMillis()
        mTouchedTimeStamp.add(now)
        idx++
        refresh(now)
    }

    @Synchronized
    fun getRealTimeFps(): Int {
        // More than 300 stamps per second of window clears the queue.
        if (mTouchedTimeStamp.size > periodSecond * 300) {
            mTouchedTimeStamp.clear()
        }
        if (mValid) {
            // For example, 60 stamps in a 2 s window gives 30.
            return ((mTouchedTimeStamp.size.toFloat()) / periodSecond).roundToInt() // counts / period
        }
        return 0
    }
}
