package com.zalvetia.vcam.shared.network.stream.handler

import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub

import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Live frames as the encoder hands them to StreamHub, sent by an RtpUdpHandler sink to a player's
 * UDP port on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class RtpUdpHandlerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val group = NioEventLoopGroup(1)
    private val player = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
    private val id = "127.0.0.1"
    private val senders = mutableListOf<Int>()

    @After
    fun tearDown() {
        StreamHub.pauseLive(id)
        StreamHub.removeVideoSink(id)
        player.close()
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly()
    }

    private fun freePortPair(): Int {
        while (true) {
            val port = DatagramSocket(0, loopback).use { it.localPort } and 0xFFFE
            try {
                DatagramSocket(port + 1, loopback).close()
                DatagramSocket(port, loopback).close()
                return port
            } catch (e: Exception) {
            }
        }
    }

    private fun receive(): ByteBuffer {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        player.receive(packet)
        senders += packet.port
        return ByteBuffer.wrap(packet.data, 0, packet.length)
    }

    @Test
    fun frameLargerThanOnePacketGoesOutAsFuA() {
        val serverPort = freePortPair()
        val handler = RtpUdpHandler(id, serverPort, id, player.localPort, NioSocketChannel())
        handler.setup(group)
        assertTrue(StreamHub.addVideoSink(id, handler))
        StreamHub.playLive(id)

        // The encoder's output: start code, NAL header, payload; StreamHub puts the length over
        // the start code. A small SPS, then an IDR slice of 3001 bytes (header + 3000).
        val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f)
        val slice = ByteArray(4 + 3001) { i -> if (i == 3) 1 else if (i == 4) 0x65 else (i * 7).toByte() }
        val payload = slice.copyOfRange(5, slice.size)
        StreamHub.writeLiveFrame(sps, true)
        StreamHub.writeLiveFrame(slice, true)

        val packets = List(4) { receive() }
        // RTP comes from the first of the two server ports that RTSP's SETUP reply names
        assertEquals(List(4) { serverPort }, senders)
        val firstSeq = packets[0].getShort(2).toInt() and 0xFFFF
        packets.forEachIndexed { i, p ->
            assertEquals(0x80, p.get(0).toInt() and 0xFF)                       // RTP version 2
            assertEquals(96, p.get(1).toInt() and 0x7F)                          // payload type
            assertEquals((firstSeq + i) and 0xFFFF, p.getShort(2).toInt() and 0xFFFF)
            assertEquals(19, p.getInt(8))                                       // video SSRC
        }
        // The SPS goes whole, ends its frame (marker) and carries the first timestamp.
        assertEquals(0x80, packets[0].get(1).toInt() and 0x80)
        assertEquals(0, packets[0].getInt(4))
        assertArrayEquals(sps.copyOfRange(4, sps.size), packets[0].array().copyOfRange(12, packets[0].limit()))

        // The slice: three FU-A fragments of 1400, 1400 and 200 bytes with the next timestamp;
        // FU indicator keeps the NRI with type 28, FU header has start, none, end bits; only the
        // last one has the marker.
        val fragments = packets.subList(1, 4)
        assertEquals(listOf(0, 0, 0x80), fragments.map { it.get(1).toInt() and 0x80 })
        assertEquals(listOf(2700, 2700, 2700), fragments.map { it.getInt(4) })
        assertEquals(listOf(0x7C, 0x7C, 0x7C), fragments.map { it.get(12).toInt() and 0xFF })
        assertEquals(listOf(0x85, 0x05, 0x45), fragments.map { it.get(13).toInt() and 0xFF })
        assertEquals(listOf(1400, 1400, 200), fragments.map { it.limit() - 14 })
        val joined = fragments.map { it.array().copyOfRange(14, it.limit()) }.reduce { a, b -> a + b }
        assertArrayEquals(payload, joined)
    }
}
