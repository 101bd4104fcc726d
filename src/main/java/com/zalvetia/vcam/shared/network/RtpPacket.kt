/*
 * Holds one RTP packet's header fields and payload buffer, marked as the first, last, middle or
 * only piece of a frame.
 */
package com.zalvetia.vcam.shared.network

import io.netty.buffer.ByteBuf

data class RtpPacket(
    val sequence: UShort,
    val timestamp: Int,
    val ssrc: Int,
    val fragment: FragementType,
    val extra: UByte,
    val buffer: ByteBuf
) {
    enum class FragementType {
        Begin,
        End,
        Between,
        NoneFrag
    }
}
