/*
 * Converts length-prefixed NAL units carried in StreamFrame buffers into Annex-B form, with a 00
 * 00 00 01 start code, and passes them to cb instead of the out list. SPS (type 7) and PPS (type
 * 8) units are cached in fields. Non-IDR slices (type 1) are delivered only once both are cached.
 * IDR slices (type 5) are delivered with the cached SPS and PPS copied in front. Other NAL types,
 * and slices that arrive before both parameter sets, are dropped.
 */
package com.zalvetia.vcam.shared.network.netty.codec

import android.util.Log
import com.zalvetia.vcam.shared.android.media.H264FrameData
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToMessageCodec
import kotlin.experimental.and

class H264FrameCodec(val cb: (H264FrameData) -> Unit) :
    MessageToMessageCodec<StreamFrame, H264FrameData>() {
    override fun encode(
        ctx: ChannelHandlerContext?,
        msg: H264FrameData?,
        out: MutableList<Any>?
    ) {

    }

    /**
     * Hold the last SPS and PPS seen, each already including its start code; a newer one replaces
     * the old one.
     */
    var sps: ByteArray? = null
    var pps: ByteArray? = null
    override fun decode(ctx: ChannelHandlerContext?, msg: StreamFrame?, out: MutableList<Any>?) {
        msg ?: return
        msg.run {
            // The frame starts with a 4-byte size that must equal the bytes left after it. Reading
            // it advances the frame's own reader index.
            val frameSize = this.content().readInt()
            if (frameSize != this.content().readableBytes()) {
                Log.e(TAG, "frame size is wrong.")
                return
            }
            if (this.content().readableBytes() == 0) {
                Log.e(TAG, "frame size is less than 5")
                return
            }
            val startByte = this.content().readByte()

            val nalUnit: ByteArray
            // NAL unit type: 7 = SPS, 8 = PPS, 1 = non-IDR slice, 5 = IDR slice
            val nal_type = (startByte and 31.toByte()).toUByte().toInt()
            if (nal_type == 7 || nal_type == 8 || nal_type == 1) {
                // The array holds the 4-byte start code plus frameSize bytes: the header byte goes
                // at index 4 and the remaining frameSize - 1 bytes start at index 5. For example,
                // frameSize 10 gives a 14-byte unit.
                nalUnit = ByteArray(frameSize + 4)
                this.content().readBytes(nalUnit, 5, frameSize - 1)
                nalUnit[0] = 0
                nalUnit[1] = 0
                nalUnit[2] = 0
                nalUnit[3] = 1
                nalUnit[4] = startByte
            } else {
                if (nal_type == 5 && sps != null && pps != null) {
                    // IDR frame: SPS and PPS are placed in front of the slice
                    val spsppsSize = pps!!.size + sps!!.size
                    // With a 12-byte SPS and an 8-byte PPS, spsppsSize is 20: the SPS sits at 0,
                    // the PPS at 12, the start code at 20, the header at 24, and the payload from
                    // 25.
                    val byteRS = ByteArray(frameSize + 4 + spsppsSize)
                    this.content().readBytes(byteRS, spsppsSize + 5, frameSize - 1)
                    byteRS[spsppsSize + 0] = 0
                    byteRS[spsppsSize + 1] = 0
                    byteRS[spsppsSize + 2] = 0
                    byteRS[spsppsSize + 3] = 1
                    byteRS[spsppsSize + 4] = startByte
                    System.arraycopy(sps!!, 0, byteRS, 0, sps!!.size)
                    System.arraycopy(pps!!, 0, byteRS, sps!!.size, pps!!.size)
                    val vBuffer = H264FrameData(
                        data = byteRS,
                        timeStamp = msg.timeStamp,
                        size = byteRS.size,
                        corrupted = false
                    )
                    cb(vBuffer)
                }
                return
            }
            when (nal_type) {
                7 -> {
                    sps = nalUnit
                }
                8 -> {
                    pps = nalUnit
                }
                else -> {
                    if (pps == null || sps == null) {
                        return
                    }
                    val vBuffer = H264FrameData(
                        data = nalUnit,
                        timeStamp = msg.timeStamp,
                        size = nalUnit.size,
                        corrupted = false
                    )
                    cb(vBuffer)
                }
            }
        }
    }


    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        Log.e(TAG, "Error in H264FrameCodec", cause)

    }

    companion object {
        const val TAG = "H264FrameCodec"
    }
}
