/*
 * Scores a 160x90 luma thumbnail for horizontal banding by counting rows that change sharply from
 * the row above and comparing total vertical change with total horizontal change.
 */
package com.zalvetia.vcammini.system

import kotlin.math.abs

object Tp2825FrameDetector {
    const val WIDTH = 160
    const val HEIGHT = 90

    fun inspect(luma: ByteArray): Result {
        require(luma.size == WIDTH * HEIGHT)
        var totalVertical = 0L
        var totalHorizontal = 0L
        var activeBands = 0
        var lastBand = -10

        for (y in 10 until HEIGHT - 10) {
            var rowVertical = 0
            var strongVertical = 0

            for (x in 4 until WIDTH - 4) {
                val p = y * WIDTH + x
                val value = luma[p].toInt() and 0xff
                val up = luma[p - WIDTH].toInt() and 0xff
                val left = luma[p - 1].toInt() and 0xff
                val verticalDelta = abs(value - up)

                rowVertical += verticalDelta
                if (verticalDelta >= 15) {
                    strongVertical++
                }
                totalHorizontal += abs(value - left)
            }

            totalVertical += rowVertical
            // A row qualifies when at least 99 of its 152 scanned columns jump by 15 or more and
            // the average jump exceeds 20 (3040 / 152). A qualifying row within two rows of the
            // last one extends the same band; lastBand starts at -10, so the first qualifying row
            // opens a band.
            if (strongVertical > 98.8 && rowVertical > 3040) {
                if (y - lastBand > 2) {
                    activeBands++
                }
                lastBand = y
            }
        }

        return Result(
            bands = activeBands,
            ratio = totalVertical.toDouble() / (1 + totalHorizontal)
        )
    }

    data class Result(
        val bands: Int,
        val ratio: Double
    ) {
        val suspicious: Boolean
            get() =
                (bands >= 2 && ratio >= 1.6) ||
                    (bands >= 1 && ratio >= 2.4) ||
                    ratio >= 3.0
    }
}
