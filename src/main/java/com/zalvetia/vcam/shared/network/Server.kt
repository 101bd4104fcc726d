/*
 * Runs four Netty TCP servers that share one single-threaded accept group and one worker group:
 * RTSP on port 5554, a length-framed JSON control server on 7000, an HTTP file server on 8080 and
 * an HTTP thumbnail server on 8081. start first tears down any earlier groups, makes new ones,
 * then binds on a SharedExecutor thread, so it returns before any port is open. Each server is a
 * clone of one base bootstrap that carries the shared socket options and installs its own
 * pipeline. RTSP callbacks add, play, pause and remove per-client RTP sinks in StreamHub, and stop
 * shuts both groups down.
 */
package com.zalvetia.vcam.shared.network

import android.util.Log

import com.zalvetia.vcam.shared.SharedExecutor
import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.HttpStaticFileServerHandler
import com.zalvetia.vcam.shared.network.control.handler.HttpThumbnailHandler
import com.zalvetia.vcam.shared.network.control.handler.JsonHandler
import com.zalvetia.vcam.shared.network.netty.codec.ByteMessCodec
import com.zalvetia.vcam.shared.network.netty.codec.JsonMessCodec
import com.zalvetia.vcam.shared.network.stream.handler.FrameHandler
import com.zalvetia.vcam.shared.network.stream.handler.RtpTcpHandler
import com.zalvetia.vcam.shared.network.stream.handler.RtpUdpHandler
import com.zalvetia.vcam.shared.network.stream.handler.RtspHandler
import com.zalvetia.vcam.shared.network.stream.handler.ServerHandler
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.WriteBufferWaterMark
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.rtsp.RtspDecoder
import io.netty.handler.codec.rtsp.RtspEncoder
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.handler.stream.ChunkedWriteHandler
import io.netty.util.ResourceLeakDetector

import java.nio.ByteOrder

class Server {
    /**
     * Both groups are null while stopped; workGrp also serves the child channels and is handed to
     * each RTP FrameHandler's setup.
     */
    var listenGrp: EventLoopGroup? = null
    var workGrp: EventLoopGroup? = null

    init {
        // The leak detector level is process-wide, so this affects every Netty buffer in the app,
        // not just this server's.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED)
    }

    private fun bootStart(machine: SharedMachine) {
        try {
            val baseBootstrap = ServerBootstrap()
                .group(listenGrp, workGrp)
                .channel(NioServerSocketChannel::class.java)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.SO_RCVBUF, 1024 * 1024)
                .childOption(ChannelOption.SO_SNDBUF, 65536)
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark(32768, 65536))
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    @Throws(Exception::class)
                    public override fun initChannel(ch: SocketChannel?) {
                        // Frames carry a 4-byte little-endian length at offset 0, which is
                        // stripped: bytes 05 00 00 00 followed by five payload bytes yield one
                        // 5-byte frame. A length above 1048576 fails at once because failFast is
                        // true.
                        ch?.pipeline()?.addLast(
                            LengthFieldBasedFrameDecoder(
                                ByteOrder.LITTLE_ENDIAN,
                                1024 * 1024,
                                0,
                                4,
                                0,
                                4,
                                true
                            )
                        )
                        ch?.pipeline()?.addLast(ServerHandler())
                    }
                })


            val rtsp_port = 5554
            // Buffers shrink to 64 KiB here; with the 32768/65536 watermark the channel turns
            // unwritable once more than 64 KiB is queued and writable again below 32 KiB.
            val RTSPserver = baseBootstrap.clone().apply{
                childOption(ChannelOption.SO_RCVBUF, 65536)
                childOption(ChannelOption.SO_SNDBUF, 65536)
                childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark(32768, 65536))
                childHandler(object : ChannelInitializer<SocketChannel>() {
                    @Throws(Exception::class)
                    override fun initChannel(ch: SocketChannel?) {
                        ch?.pipeline()?.run {
                            addLast(RtspDecoder())
                            addLast(RtspEncoder())
                            // Joins an RTSP request and its body into one full message; a body
                            // over 65536 bytes is rejected.
                            addLast(HttpObjectAggregator(65536))
                            // 使用 Lambda 表达式实现接口
                            addLast(
                                RtspHandler(
                                    { serverIp: String, clientIp: String, localPort: Int, remotePort: Int, isTcp: Boolean ->
                                        Log.d(TAG, "Setup $clientIp $localPort tcp: $isTcp")
                                        // The TCP handler gets the RTSP channel itself; the UDP
                                        // handler also needs the server address and local port to
                                        // open its own path to the client's remote port.
                                        val handler: FrameHandler =
                                            if (isTcp) RtpTcpHandler(clientIp, remotePort, ch)
                                            else RtpUdpHandler(serverIp, localPort, clientIp, remotePort, ch)
                                        // If stop cleared workGrp meanwhile, the handler is
                                        // neither set up nor registered, yet the callback still
                                        // returns 1.
                                        workGrp?.also {
                                            handler.setup(it)
                                            // Because of short-circuiting, audio is tried only
                                            // when the video add fails, and the handler is closed
                                            // only when both refuse clientIp.
                                            if (!StreamHub.addVideoSink(clientIp, handler) &&
                                                !StreamHub.addAudioSink(clientIp, handler)
                                            ) {
                                                handler.close()
                                                Log.e(TAG, "Failed to add a sink because the id is already there.")
                                            }
                                        }

                                        1 // Setup处理结束返回 1
                                    },
                                    { clientId: String, isplay: Boolean ->
                                        Log.d(TAG, "Play $clientId")
                                        // isplay false pauses the same client rather than stopping
                                        // it; removal happens only through the disconnect
                                        // callback.
                                        if (isplay) StreamHub.playLive(clientId)
                                        else StreamHub.pauseLive(clientId)
                                    },
                                    { clientId: String ->
                                        // RTSP连接断开时的回调
                                        Log.d(TAG, "Remove client $clientId")
                                        // Both maps are cleared by client id, since the setup step
                                        // may have stored the handler in either one.
                                        StreamHub.removeVideoSink(clientId)
                                        StreamHub.removeAudioSink(clientId)
                                    }
                                ))
                        }
                    }
                })
            }

            // Same worker threads, but a smaller accept backlog of 128 instead of the base 1024.
            val jsonserver = baseBootstrap.clone().apply{
                option(ChannelOption.SO_BACKLOG, 128)
                childOption(ChannelOption.SO_KEEPALIVE, true)
                childHandler(object : ChannelInitializer<SocketChannel>() {
                    public override fun initChannel(ch: SocketChannel?) {
                        ch?.pipeline()?.run {
                            addLast(ByteMessCodec())
                            // Inbound bytes pass ByteMessCodec and then JsonMessCodec before
                            // JsonHandler; outbound messages run the other way.
                            addLast(JsonMessCodec())
                            addLast(JsonHandler(machine) { _: String -> })
                        }
                    }
                })
            }

            val thumbnailserver = baseBootstrap.clone().apply{
                // handler() acts on the listening channel, so this logs bind and accept events,
                // not request traffic.
                handler(LoggingHandler(LogLevel.INFO))
                childHandler(object : ChannelInitializer<SocketChannel>() {
                    public override fun initChannel(ch: SocketChannel?) {
                        ch?.pipeline()?.run {
                            addLast(HttpServerCodec())
                            addLast(HttpObjectAggregator(65536))
                            // Lets the handler after it write chunked content, such as images or
                            // files, without loading it whole.
                            addLast(ChunkedWriteHandler())
                            addLast(HttpThumbnailHandler(machine))
                        }
                    }
                })
            }

            val filedownloadserver = baseBootstrap.clone().apply {
                handler(LoggingHandler(LogLevel.INFO))
                childHandler(object : ChannelInitializer<SocketChannel>() {
                    public override fun initChannel(ch: SocketChannel?) {
                        ch?.pipeline()?.run {
                            addLast(HttpServerCodec())
                            addLast(HttpObjectAggregator(65536))
                            addLast(ChunkedWriteHandler())
                            // "/files" is the path argument this handler is given for serving
                            // downloads.
                            addLast(HttpStaticFileServerHandler(machine, "/files"))
                        }
                    }
                })
            }


            // All four binds are started before any is waited on, so one busy port leaves the
            // others bound; a failed bind throws into the catch below.
            listOf(RTSPserver.bind(rtsp_port), jsonserver.bind(7000),
                filedownloadserver.bind(8080), thumbnailserver.bind(8081)).forEach { it.sync() }
            // Reached only when all four binds have completed without throwing.
            Log.d(TAG, "Network Server finished.");

        } catch (e: Exception) {
            // A failed bind is only logged; the groups stay alive and no retry is made.
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Synchronized with stop, so two start calls cannot interleave their group swaps; bind
     * failures never reach the caller.
     */
    @Synchronized
    fun start(machine: SharedMachine) {
        // 防止重复启动
        stop()

        // One thread suffices to accept connections; the worker group uses Netty's default thread
        // count.
        listenGrp = NioEventLoopGroup(1) // 监听线程组，监听客户端请求
        workGrp = NioEventLoopGroup()

        SharedExecutor.getInstance().submit {
            bootStart(machine)
        }
    }

    @Synchronized
    fun stop() {
        // shutdownGracefully returns without waiting, so old channels may still be closing while a
        // following start creates new groups.
        listenGrp?.shutdownGracefully()
        listenGrp = null
        workGrp?.shutdownGracefully()
        workGrp = null
        Log.d(TAG, "shutdown gracefully")
    }

    companion object{
        /**
         * Log tag used by every log call in this class.
         */
        internal var TAG = "Server"
    }

}
