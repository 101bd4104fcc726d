/*
 * Keeps a sliding window of recent byte counts, stored as bits with their arrival times, and a
 * running total giving the bits received over the last period seconds.
 */
package com.zalvetia.vcam.shared.media

import android.util.Log

class BitrateCaculator(val period: Int) {
    companion object {
        const val TAG = "BitrateCaculator"
    }

    class Record(val time: Long, val size: Int)

    val records = mutableListOf<Record>()
    var bitrate = 0
    var idx = 0L

    @Synchronized
    fun addBytes(bytes: Int) {
        idx++
        val size = bytes * 8
        val now = System.currentTimeMillis()
        records.add(Record(now, size))
        bitrate += size
        val iter = records.iterator()
        while (iter.hasNext()) {
            val r = iter.next()
            // Records are appended in time order, so pruning stops at the first one still inside
            // the window.
            if (now - r.time > period * 1000) {
                bitrate -= r.size
                iter.remove()
            } else {
                break
            }
        }
    }

    fun printBitRate(frames: Int) {
        if (idx % frames == 0L) {
            // Divides the window total by period times one million, so 8,000,000 bits over a 2 s
            // period prints 4.00.
            val s = String.format("%.2f", bitrate / (period * 1000 * 1000.0))
            Log.i(TAG, "Bit rates: ${s}Mb")
        }
    }
}
