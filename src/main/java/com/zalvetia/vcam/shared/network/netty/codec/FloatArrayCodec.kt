/*
 * Decodes an inbound byte stream into arrays of 4-byte big-endian floats, carrying any trailing
 * partial float over to the next read. A 1 MiB staging buffer exists while the channel is active.
 * Each decode copies the leftover bytes and then all new input into it, and applyBufer drains
 * whole floats and stores the remainder.
 */
package com.zalvetia.vcam.shared.network.netty.codec

import android.util.Log
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageCodec

class FloatArrayCodec : ByteToMessageCodec<FloatArray>() {
    var buffer: ByteBuf? = null
    var leftOver: ByteArray? = null
    override fun channelActive(ctx: ChannelHandlerContext) {
        buffer = Unpooled.buffer(BUFF_SIZE)
        super.channelActive(ctx)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        buffer?.release()
        super.channelInactive(ctx)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        Log.e(TAG, "exception in FloatArrayCodec", cause)
    }

    override fun encode(ctx: ChannelHandlerContext?, msg: FloatArray?, out: ByteBuf?) {

    }

    override fun decode(ctx: ChannelHandlerContext?, inbuf: ByteBuf?, out: MutableList<Any>) {
        // Input at or above BUFF_SIZE is logged and left unread, because it could not fit in the
        // staging buffer.
        if (inbuf == null || inbuf.readableBytes() >= BUFF_SIZE) {
            Log.e(TAG, "inbuff is too large: ${inbuf?.readableBytes()}")
            return
        }
        while (inbuf.readableBytes() > 0) {
            if (leftOver != null) {
                buffer?.writeBytes(leftOver)
                leftOver = null
            }
            inbuf.readBytes(buffer, inbuf.readableBytes())

            applyBufer(out)
        }
    }

    fun applyBufer(out: MutableList<Any>) {
        val rs = ArrayList<Float>()
        // For example, 2 leftover bytes plus 10 new ones give three floats and an empty leftover
        // array, while 11 bytes in total give two floats and 3 leftover bytes.
        while (buffer!!.readableBytes() >= 4) {
            val f = buffer!!.readFloat()
            rs.add(f)
        }
        // keep the incomplete trailing bytes for the next read
        leftOver = ByteArray(buffer!!.readableBytes())
        buffer?.readBytes(leftOver)
        buffer?.clear()
        if (rs.isNotEmpty()) {
            out.add(rs.toFloatArray())
        }
    }

    companion object {
        const val BUFF_SIZE = 1024 * 1024
        const val TAG = "FloatArrayCodec"
    }
}
