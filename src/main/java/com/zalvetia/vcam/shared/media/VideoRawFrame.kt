/*
 * Holds one raw frame with its dimensions, and toString renders its bytes as hex.
 */
package com.zalvetia.vcam.shared.media

import com.zalvetia.vcam.shared.extensions.toHex

data class VideoRawFrame(
    val width: Int,
    val height: Int,
    val data: ByteArray
) {
    override fun toString(): String {
        return "H264Frame(width=$width, height=$height, data=${data.toHex()})"
    }
}
