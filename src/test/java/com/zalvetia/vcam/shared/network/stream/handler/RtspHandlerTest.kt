/*
 * Runs a real RTSP server on loopback, with Netty's RTSP decoder, encoder and aggregator in front
 * of RtspHandler, and talks to it over a plain socket as a player would. The handler gets three
 * lambdas, for setup, for play and pause, and for teardown. Each lambda adds a list to a blocking
 * queue, so a test sends a request and then polls for the event it should cause. The setup lambda
 * returns setupResult, which one test changes so that the sink set-up fails. setUp binds a new
 * server before each test, and tearDown closes it and shuts the group down.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.rtsp.RtspDecoder
import io.netty.handler.codec.rtsp.RtspEncoder

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A player's RTSP session against the pipeline Server builds on port 5554, here bound to a free
 * loopback port, with callbacks that record what they are given.
 */
@RunWith(RobolectricTestRunner::class)
class RtspHandlerTest {
    private val group = NioEventLoopGroup(1)
    private lateinit var server: Channel
    /**
     * The lambdas run on the event loop thread while the test thread polls, so the queue hands
     * events across threads.
     */
    private val events = LinkedBlockingQueue<List<Any>>()
    /**
     * 1 lets SETUP succeed; the second test sets it to 0 to get a 500.
     */
    private var setupResult = 1

    /**
     * Header names are stored lowercased, so lookups use lowercase keys.
     */
    private class Response(val status: Int, val headers: Map<String, String>, val body: String)

    @Before
    fun setUp() {
        /**
         * Binding port 0 lets the system pick a free port; connect reads it back from
         * localAddress.
         */
        server = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(RtspDecoder(), RtspEncoder(), HttpObjectAggregator(65536),
                        RtspHandler(
                            { serverIp: String, clientIp: String, localPort: Int, remotePort: Int, isTcp: Boolean ->
                                events.add(listOf("setup", serverIp, clientIp, localPort, remotePort, isTcp))
                                setupResult
                            },
                            { clientId: String, isPlay: Boolean -> events.add(listOf("play", clientId, isPlay)) },
                            { clientId: String -> events.add(listOf("teardown", clientId)) }))
                }
            }).bind("127.0.0.1", 0).sync().channel()
    }

    @After
    fun tearDown() {
        server.close().sync()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly()
    }

    /**
     * Writes the request line, a CSeq header and the given headers, ending with the blank line. It
     * then parses one response: the status from the second word of the status line, header fields
     * up to the blank line, and a body as long as Content-Length. Each response must echo the
     * request's CSeq.
     */
    private fun Socket.request(method: String, cseq: Int, vararg headers: String): Response {
        val text = "$method rtsp://127.0.0.1/live RTSP/1.0\r\nCSeq: $cseq\r\n" +
                headers.joinToString("") { "$it\r\n" } + "\r\n"
        getOutputStream().write(text.toByteArray())
        val reader = BufferedReader(InputStreamReader(getInputStream()))
        val status = reader.readLine().split(" ")[1].toInt()
        val fields = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }
            .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
        // Without a Content-Length header the body is empty.
        val body = CharArray(fields["content-length"]?.toInt() ?: 0).also { reader.read(it) }
        assertEquals(cseq.toString(), fields["cseq"])
        return Response(status, fields, String(body))
    }

    private fun connect() = Socket().apply {
        soTimeout = 5000
        connect(server.localAddress() as InetSocketAddress)
    }

    /**
     * poll returns null after 5 s, so a missing event fails an assertion instead of blocking the
     * test.
     */
    private fun nextEvent() = events.poll(5, TimeUnit.SECONDS)

    @Test
    fun playerSessionOverUdp() {
        connect().use { player ->
            assertTrue(player.request("OPTIONS", 1).headers["public"]!!.contains("DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN"))

            val describe = player.request("DESCRIBE", 2, "Accept: application/sdp")
            assertEquals("application/sdp", describe.headers["content-type"])
            assertTrue(describe.body.contains("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"))

            val setup = player.request("SETUP", 3, "Transport: RTP/AVP;unicast;client_port=40000-40001")
            assertEquals(200, setup.status)
            val event = nextEvent()
            // Index 3, the server's local port, is left out here and checked on its own below.
            assertEquals(listOf("setup", "127.0.0.1", "127.0.0.1", 40000, false), event.slice(listOf(0, 1, 2, 4, 5)))
            // The server's RTP/RTCP pair, even and above the well-known ports, is what SETUP reports.
            val localPort = event[3] as Int
            assertTrue(localPort % 2 == 0 && localPort > 1024)
            // The reply repeats the client's transport and appends the server pair, localPort and
            // localPort + 1.
            assertEquals("RTP/AVP;unicast;client_port=40000-40001;server_port=$localPort-${localPort + 1}",
                setup.headers["transport"])
            val session = setup.headers["session"]!!

            // PLAY must echo the session id that SETUP gave.
            assertEquals(session, player.request("PLAY", 4, "Session: $session").headers["session"])
            assertEquals(listOf("play", "127.0.0.1", true), nextEvent())
            player.request("PAUSE", 5, "Session: $session")
            assertEquals(listOf("play", "127.0.0.1", false), nextEvent())
            assertEquals(200, player.request("TEARDOWN", 6, "Session: $session").status)
            assertEquals(listOf("teardown", "127.0.0.1"), nextEvent())
        }
        // The connection closing tears the client down too, as a player that just quits.
        assertEquals(listOf("teardown", "127.0.0.1"), nextEvent())
    }

    @Test
    fun setupOverTcpAndRefusedSetups() {
        connect().use { player ->
            assertEquals(200, player.request("SETUP", 1, "Transport: RTP/AVP/TCP;unicast;client_port=40002").status)
            // Over TCP the setup callback receives 0 as the local port and the single client_port
            // value as the remote port.
            assertEquals(listOf("setup", "127.0.0.1", "127.0.0.1", 0, 40002, true), nextEvent())

            // Without a client port there is nothing to send to; a failed sink set-up is an error.
            assertEquals(461, player.request("SETUP", 2, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1").status)
            // From here the setup callback reports failure. The event read below shows the
            // callback still ran before the 500 came back.
            setupResult = 0
            assertEquals(500, player.request("SETUP", 3, "Transport: RTP/AVP;unicast;client_port=40004-40005").status)
            assertEquals("setup", nextEvent()[0])
        }
    }
}
