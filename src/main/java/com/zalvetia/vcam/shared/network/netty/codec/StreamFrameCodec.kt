/*
 * Frames StreamFrame payloads on the wire as an 8-byte header (a timestamp int and a length int)
 * followed by that many bytes. Decoding switches between two phases held in fields. headerCache
 * gathers the header, then dataCache gathers the body, which is emitted as a StreamFrame. That
 * frame's buffer starts with the length int, the layout H264FrameCodec reads.
 */
package com.zalvetia.vcam.shared.network.netty.codec

import android.util.Log
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageCodec

class StreamFrameCodec : ByteToMessageCodec<StreamFrame>() {
    override fun encode(ctx: ChannelHandlerContext?, msg: StreamFrame?, out: ByteBuf?) {
        msg ?: return
        msg.content()?.let { buf ->
            val byteBuf = buf.slice()
            val remPacketLen = byteBuf.readInt()
            byteBuf.readableBytes()
            if (remPacketLen != byteBuf.readableBytes()) {
                Log.e(
                    TAG,
                    "readable Bytes is wrong ${remPacketLen} vs ${byteBuf.readableBytes()}"
                )
            }
            out?.writeInt(msg.timeStamp)
            out?.writeInt(remPacketLen)
            out?.writeBytes(byteBuf)
            ctx?.flush()
        }
    }

    var dataCache: ByteBuf? = null
    var headerCache = Unpooled.buffer(8)
    var timeStamp =0

    override fun decode(ctx: ChannelHandlerContext?, inBuff: ByteBuf?, out: MutableList<Any>?) {
        inBuff ?: return
        readBuffer(inBuff) { frame ->
            out?.add(frame)
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        Log.d(TAG, "exceptionCaught", cause)
    }

    private fun readBuffer(buff: ByteBuf, cb: (StreamFrame) -> Unit) {
        dataCache.run {
            if (this == null) {
                if (buff.readableBytes() < headerCache.writableBytes()) { // header 8 bytes
                    headerCache.writeBytes(buff)
                    return
                }
                // The header completes here and only its missing bytes are taken. The rest of buff
                // stays unread, and ByteToMessageDecoder calls decode again because input was
                // consumed.
                headerCache.writeBytes(buff, headerCache.writableBytes())
                timeStamp = headerCache.readInt()
                val frameLen = headerCache.readInt()
                headerCache.resetReaderIndex()
                headerCache.resetWriterIndex()

                if (frameLen > 10000000 || frameLen <= 0) {
                    Log.e(TAG, "Frame size abnormal: $frameLen")
                    return
                }
                // A capacity of frameLen + 4, with the length written first, leaves exactly
                // frameLen writable bytes. For example, frameLen 100 gives a capacity of 104 with
                // 100 bytes writable.
                dataCache = Unpooled.buffer(frameLen + 4)
                dataCache?.writeInt(frameLen) ?: Log.e(TAG, "Failed to allocate buffer.")
            } else {
                val readableLen = buff.readableBytes()
                if (readableLen < this.writableBytes()) {
                    this.writeBytes(buff)
                } else {
                    // Only the bytes the frame still needs are taken. After the frame is emitted
                    // and dataCache is cleared, the recursive call reads whatever follows in buff
                    // as the next header.
                    this.writeBytes(buff, this.writableBytes()).run { // if packet completed
                        val rs = StreamFrame(this@run)
                        rs.timeStamp = timeStamp
                        cb(rs)
                    }
                    dataCache = null
                    readBuffer(buff, cb)
                }
            }
        }
    }

    companion object {
        const val TAG = "StreamFrameCodec"
        const val SO_BUFFER = 1024 * 1024
    }
}
