/*
 * End of the length-prefixed TCP pipeline in Server: each message is one frame whose 4-byte
 * little-endian length the decoder in front has already removed; it is logged and dropped.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import android.util.Log

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

class ServerHandler : SimpleChannelInboundHandler<ByteBuf>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
        Log.d(TAG, "Frame of ${msg.readableBytes()} bytes from ${ctx.channel().remoteAddress()}")
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Log.e(TAG, cause.message, cause)
        ctx.close()
    }

    companion object {
        const val TAG = "ServerHandler"
    }
}
