/*
 * Answers a player's RTSP requests for the live stream. OPTIONS lists the methods; DESCRIBE
 * returns an SDP with one H.264 video track (payload type 96, 90 kHz clock, FU-A fragments as
 * RtpUdpHandler sends them); SETUP reads the client's port from the Transport header, picks two
 * free UDP ports next to each other for UDP, and hands server ip, client ip, server port, client
 * port and whether TCP was asked for to the setup callback, which returns 1 when the sink is set up;
 * PLAY and PAUSE go to the play callback, TEARDOWN and the connection closing to the teardown
 * callback. The client id given to the callbacks is the peer's IP as NetUtils.getDeviceId gives
 * it. Requests are answered in order on SharedExecutor's thread, because the setup callback binds
 * or connects sockets and waits for them, which must not happen on a Netty I/O thread.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import android.util.Log

import com.zalvetia.vcam.shared.SharedExecutor
import com.zalvetia.vcam.shared.network.NetUtils

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.rtsp.RtspHeaderNames
import io.netty.handler.codec.rtsp.RtspMethods
import io.netty.handler.codec.rtsp.RtspResponseStatuses
import io.netty.handler.codec.rtsp.RtspVersions
import io.netty.util.CharsetUtil

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

class RtspHandler(
    private val setupCb: (String, String, Int, Int, Boolean) -> Int,
    private val playCb: (String, Boolean) -> Unit,
    private val teardownCb: (String) -> Unit
) : SimpleChannelInboundHandler<FullHttpRequest>() {

    private var clientId = ""
    private var serverIp = ""
    private val session = Integer.toHexString(System.identityHashCode(this))

    override fun channelActive(ctx: ChannelHandlerContext) {
        clientId = NetUtils.getDeviceId(ctx)
        serverIp = (ctx.channel().localAddress() as InetSocketAddress).address.hostAddress
        super.channelActive(ctx)
    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: FullHttpRequest) {
        msg.retain()
        SharedExecutor.getInstance().submit {
            try {
                ctx.writeAndFlush(answer(msg))
            } finally {
                msg.release()
            }
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        Log.d(TAG, "RTSP connection of $clientId closed")
        SharedExecutor.getInstance().submit { teardownCb(clientId) }
        super.channelInactive(ctx)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Log.e(TAG, cause.message, cause)
        ctx.close()
    }

    private fun answer(request: FullHttpRequest): FullHttpResponse {
        Log.d(TAG, "${request.method()} ${request.uri()} from $clientId")
        val response = DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OK)
        response.headers()[RtspHeaderNames.CSEQ] = request.headers()[RtspHeaderNames.CSEQ] ?: "0"
        try {
            when (request.method()) {
                RtspMethods.OPTIONS ->
                    response.headers()[RtspHeaderNames.PUBLIC] = "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN"
                RtspMethods.DESCRIBE -> {
                    response.headers()[RtspHeaderNames.CONTENT_TYPE] = "application/sdp"
                    response.headers()[RtspHeaderNames.CONTENT_BASE] = request.uri().trimEnd('/') + "/"
                    response.content().writeCharSequence(sdp(), CharsetUtil.UTF_8)
                    response.headers().setInt(RtspHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
                }
                RtspMethods.SETUP -> setup(request, response)
                RtspMethods.PLAY, RtspMethods.PAUSE -> {
                    playCb(clientId, request.method() == RtspMethods.PLAY)
                    response.headers()[RtspHeaderNames.SESSION] = session
                }
                RtspMethods.TEARDOWN -> {
                    teardownCb(clientId)
                    response.headers()[RtspHeaderNames.SESSION] = session
                }
                else -> response.setStatus(RtspResponseStatuses.METHOD_NOT_ALLOWED)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to answer ${request.method()}", e)
            response.setStatus(RtspResponseStatuses.INTERNAL_SERVER_ERROR)
        }
        return response
    }

    private fun setup(request: FullHttpRequest, response: FullHttpResponse) {
        val transport = request.headers()[RtspHeaderNames.TRANSPORT] ?: ""
        val clientPort = CLIENT_PORT.find(transport)?.groupValues?.get(1)?.toInt()
        if (clientPort == null) {
            response.setStatus(RtspResponseStatuses.UNSUPPORTED_TRANSPORT)
            return
        }
        val isTcp = transport.contains("RTP/AVP/TCP")
        // Over TCP the device connects to the client's port, so no server port is needed.
        val serverPort = if (isTcp) 0 else freeUdpPortPair(serverIp)
        if (setupCb(serverIp, clientId, serverPort, clientPort, isTcp) != 1) {
            response.setStatus(RtspResponseStatuses.INTERNAL_SERVER_ERROR)
            return
        }
        response.headers()[RtspHeaderNames.TRANSPORT] =
            if (isTcp) transport else "$transport;server_port=$serverPort-${serverPort + 1}"
        response.headers()[RtspHeaderNames.SESSION] = session
    }

    private fun sdp(): String = listOf(
        "v=0",
        "o=- 0 0 IN IP4 $serverIp",
        "s=Live",
        "c=IN IP4 0.0.0.0",
        "t=0 0",
        "a=control:*",
        "m=video 0 RTP/AVP 96",
        "a=rtpmap:96 H264/90000",
        "a=fmtp:96 packetization-mode=1",
        "a=control:trackID=0"
    ).joinToString("\r\n", postfix = "\r\n")

    companion object {
        const val TAG = "RtspHandler"
        private val CLIENT_PORT = Regex("client_port=(\\d+)")

        /**
         * An even UDP port on ip that is free together with the next one, for RTP and RTCP.
         */
        private fun freeUdpPortPair(ip: String): Int {
            val address = InetAddress.getByName(ip)
            repeat(20) {
                val port = DatagramSocket(0, address).use { it.localPort } and 0xFFFE
                try {
                    DatagramSocket(port, address).close()
                    DatagramSocket(port + 1, address).close()
                    return port
                } catch (e: SocketException) {
                    // taken meanwhile, try another
                }
            }
            throw IOException("No free UDP port pair on $ip")
        }
    }
}
