/*
 * Inbound end of the RTP/RTCP datagram channels RtpUdpHandler binds: what a client sends there
 * (receiver reports) is logged and dropped.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import android.util.Log

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.DatagramPacket

class UdpHandler : SimpleChannelInboundHandler<DatagramPacket>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: DatagramPacket) {
        Log.d(TAG, "${msg.content().readableBytes()} bytes from ${msg.sender()} on ${ctx.channel().localAddress()}")
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Log.e(TAG, cause.message, cause)
    }

    companion object {
        const val TAG = "UdpHandler"
    }
}
