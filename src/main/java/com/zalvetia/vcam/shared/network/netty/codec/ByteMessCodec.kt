/*
 * Turns outgoing strings into a decimal byte-count prefix followed by their UTF-8 bytes, and
 * rebuilds whole strings from that stream on the way in. Decoding is a two-phase state machine
 * kept in the two fields. Digits accumulate until a '{' byte arrives, and then the counted body is
 * awaited and emitted.
 */
package com.zalvetia.vcam.shared.network.netty.codec

import android.util.Log
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageCodec
import java.nio.charset.Charset

/**
 * Frames JSON strings as "<byte length>{...}" on the wire.
 */
class ByteMessCodec : ByteToMessageCodec<String>() {
    private var mLenToken: String = ""
    private var mJsonMessLen = 0

    override fun encode(ctx: ChannelHandlerContext, msg: String, out: ByteBuf) {
        val bytesMess = msg.toByteArray(charset = Charset.forName("utf-8"))
        bytesMess.size.toString().apply {
            val bytes = this.toByteArray()
            out.writeBytes(bytes)
        }
        out.writeBytes(bytesMess)

        ctx.flush()
    }

    override fun decode(ctx: ChannelHandlerContext, `in`: ByteBuf, out: MutableList<Any>) {
        // In the body phase the count includes the '{' already consumed, so "{}" sent as "2{}"
        // reads one byte here and adds the brace back. Until enough bytes have arrived nothing is
        // read, and the decoder waits for more input.
        if (mJsonMessLen > 0) {
            if (`in`.isReadable(mJsonMessLen)) {
                val msg =
                    `in`.readCharSequence(mJsonMessLen, Charset.forName("utf-8")).toString()
                out.add("{$msg")

                mJsonMessLen = 0
            }
            return
        }
        if (`in`.isReadable) {
            val token = `in`.readByte()
            if (token.toInt() != 0x7B) {
                // collect the decimal digits of the length prefix
                if (0x30 <= token && token < 0x3A) {
                    mLenToken += token.toInt().toChar()
                }
            } else {
                // the opening '{' has already been consumed
                mJsonMessLen = mLenToken.toInt() - 1
                mLenToken = ""
            }
        } else {
            Log.d("Json", "in.isReadable(): " + `in`.isReadable)
        }
    }

    companion object {
        const val TAG = "ByteMessCodec"
    }
}
