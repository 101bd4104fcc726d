/*
 * Packs stream frames into RTP packets and sends them over UDP to one fixed destination. `setup`
 * first closes any old channels, then builds a Netty datagram bootstrap and binds two local ports
 * next to each other; only after that can `writeFrame` send anything. A video frame is read as
 * length-prefixed NAL units, and each unit goes out whole or as FU-A fragments. An audio frame
 * goes out as one packet with an AU header in front. Video and audio each keep their own sequence
 * counter and timestamp, and the synchronized methods make setup, close and writes take turns on
 * that state.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import android.util.Log

import com.zalvetia.vcam.shared.media.FpsCalculator
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.socket.DatagramPacket
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioDatagramChannel

import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.RejectedExecutionException

import kotlin.experimental.and
import kotlin.experimental.or

/**
 * `parent` is closed by `writeFrame` when the UDP channel is found inactive.
 */
public class RtpUdpHandler(val ip: String,  private val udpPort: Int , private val destIp: String, private val destUdpPort: Int,  val parent: SocketChannel): FrameHandler {
    companion object {
        const val TAG = "RtpHandler"
        const val MAX_RTP_PKT_LENGTH = 1400
        const val videoRtpSSrc = 19
        const val videoTimeDelta = 2700
        const val audioRtpSSrc = 20
        const val debugFps = false
    }
    private val fpsCalculator = FpsCalculator(2)
    private var udpstrap: Bootstrap? = null
    var dest: InetSocketAddress? = null
    var rtpChannel: Channel? = null
    var rtcpChannel: Channel? = null
    private var videoTimestamp = 0
    private var videoSequence = 0
    private var audioTimestamp = 0
    private var audioSequence = 0
    /**
     * Must run before `createUdp`, which dereferences `udpstrap` with `!!`. Each bound channel
     * gets a `UdpHandler` in its pipeline, and the send buffer is 1048576 bytes.
     */
    fun initUdp(eventLoop: EventLoopGroup) {
        udpstrap = Bootstrap().group(eventLoop)
            .channel(NioDatagramChannel::class.java)
            .option(ChannelOption.SO_SNDBUF, 1048576)
            .handler( object : ChannelInitializer<NioDatagramChannel>(){
                override fun initChannel(ch: NioDatagramChannel?) {
                    ch?.pipeline()?.addLast(UdpHandler())
                }
            })
            .option(ChannelOption.SO_BROADCAST, false)
    }

    fun createUdp(bindIp: String, port: Int): Channel? {
        try {
            Log.d(TAG, "start udp bind ${bindIp} ${port} \n")
            // `sync` blocks until the bind finishes. A failed bind is logged below and turns into
            // a null return, so the caller gets no channel.
            val n = udpstrap!!.bind(bindIp, port).sync().channel()
            Log.d(TAG, "end udp bind ${bindIp} ${port} \n")
            println(n)
            return n
        } catch (exception: RejectedExecutionException) {
            Log.e(TAG, exception.message, exception)
        } catch (exception: Exception) {
            Log.e(TAG, exception.message, exception)
        }
        return null
    }

    @Synchronized
    override fun setup(eventLoop: EventLoopGroup) {
        // Closing first lets `setup` be called again without leaving the earlier bound ports open.
        close()
        initUdp(eventLoop)
        dest = InetSocketAddress(this.destIp, this.destUdpPort)
        rtpChannel = createUdp(ip, udpPort)
        // Binds `udpPort + 1`, so both `udpPort` and the next port must be free on `ip`.
        rtcpChannel = createUdp(ip, udpPort + 1)
        Log.d(TAG, "Setup: " + ip + ", " + udpPort)
    }

    @Synchronized
    override fun close() {
        Log.d(TAG, "Closing....")
        rtpChannel?.close()
        rtpChannel = null
        rtcpChannel?.close()
        rtcpChannel = null
        Log.d(TAG, "Closed.")
    }

    @Synchronized
    @Throws(SocketException::class)
    override fun writeFrame(frame: StreamFrame, isVideo: Boolean): Boolean{
        // A null channel, meaning setup was never run, its bind failed, or `close` ran, makes the
        // call return false without sending.
        val channel = rtpChannel ?: return false
        // A dead UDP channel also closes `parent`, and the thrown `SocketException` tells the
        // caller about it.
        if(!channel.isActive) {
            this.parent.close()
            throw SocketException("Udp disconnected!!!")
        }
        val buffer = frame.content()
        // The slice carries its own reader index, so `readInt` and `skipBytes` below leave
        // `buffer` unchanged. `dwindex` tracks the offset of the current payload.
        val buf = buffer.slice()
        val dwtotallen = buf.readableBytes()
        var dwindex = 0
        var bmarker: Byte = 0
        while (buf.isReadable) {
            var loadSize: Int
            if (isVideo) {
                // Video frames are a sequence of length-prefixed NAL units
                loadSize = buf.readInt()
                dwindex += 4
            } else {
                // For audio the whole frame is one unit, so the marker is always set and the loop
                // runs once.
                loadSize = dwtotallen
            }

            // The marker is set only for the unit that ends exactly at the end of the frame.
            if (dwindex + loadSize == dwtotallen) {
                bmarker = 1
            }
            // A unit fits in one packet when its length minus the one NAL header byte is at most
            // 1400. Audio that is larger ends in the assertion below.
            if (loadSize - 1 <= MAX_RTP_PKT_LENGTH) {
                val header = channel.alloc().directBuffer(12)
                // `retainedSlice` shares memory with the frame and adds a reference. The composite
                // takes the header and data, and Netty releases the packet once it is written.
                val data = buffer.retainedSlice(dwindex, loadSize)
                if(isVideo) {
                    writeVideoRtpHeader(header, bmarker)
                    val combuf = channel.alloc().compositeBuffer(2)
                        .addComponent(true, header)
                        .addComponent(true, data)
                    channel.write(DatagramPacket(combuf, dest))
                } else {
                    writeAudioRtpHeader(header, bmarker)
                    val auHeader = channel.alloc().directBuffer(4)
                    writeAUHeader(auHeader, loadSize)
                    val combuf = channel.alloc().compositeBuffer(3)
                        .addComponent(true, header)
                        .addComponent(true, auHeader)
                        .addComponent(true, data)
                    channel.write(DatagramPacket(combuf, dest))
                }
            } else {
                if (!isVideo) {
                    throw AssertionError("Assertion failed")
                }
                // Split the oversized NAL unit into FU-A fragments
                val nalHeader = buf.getByte(dwindex)
                var blastfu: Byte = 0
                // Ceiling division of the payload after the NAL header byte. For example, loadSize
                // 3001 gives (3000 + 1399) / 1400 = 3 fragments of 1400, 1400 and 200 bytes.
                val npacket = (loadSize - 1 + MAX_RTP_PKT_LENGTH - 1) / MAX_RTP_PKT_LENGTH
                for (inxpack in 0 until npacket) {
                    var npacketsize = MAX_RTP_PKT_LENGTH
                    // The `+ 1` skips the original NAL header byte, whose bits are carried in the
                    // FU indicator and FU header instead.
                    val packetinx = dwindex + 1 + inxpack * MAX_RTP_PKT_LENGTH
                    if (inxpack == npacket -1) {
                        npacketsize = loadSize - 1 - inxpack * MAX_RTP_PKT_LENGTH
                        blastfu = 1
                    }
                    val header = channel.alloc().directBuffer(14)
                    if(isVideo) {
                        // The marker goes only on the last fragment of the last unit.
                        writeVideoRtpHeader(header, (bmarker and blastfu))
                    }
                    else {
                        writeAudioRtpHeader(header, (bmarker and blastfu))
                    }
                    // FU indicator, then FU header with start/end bits
                    header.writeByte((nalHeader.toInt() and 0xE0) or 0x1C)
                    if (inxpack == 0) {
                        // The start bit 0x80 goes on the first fragment and the end bit 0x40 on
                        // the last, each joined to the original NAL type.
                        header.writeByte((nalHeader.toInt() and 0x1f) or 0x80)
                    } else if (inxpack == npacket -1) {
                        header.writeByte((nalHeader.toInt() and 0x1f) or 0x40)
                    } else {
                        header.writeByte(nalHeader.toInt() and 0x1f)
                    }
                    val data = buffer.retainedSlice(packetinx, npacketsize)
                    val combuf = channel.alloc().compositeBuffer(2)
                        .addComponent(true, header)
                        .addComponent(true, data)
                    channel.write(DatagramPacket(combuf, dest))
                }
            }
            dwindex += loadSize
            buf.skipBytes(loadSize)
        }
        // Writes are only queued until this flush, so one frame's packets go out together.
        channel.flush()
        if(isVideo) {
            // The timestamp moves only after the whole frame, so every packet of a frame carries
            // the same value.
            videoTimestamp += videoTimeDelta
        } else {
            audioTimestamp += 21333333
        }
        return  true
    }

    /**
     * Because of the bump in `writeFrame`, this is the timestamp the next video frame will use.
     */
    override val videoTimeStamp get() = videoTimestamp

    private fun writeVideoRtpHeader(header: ByteBuf, bmarker: Byte) {
        // 0x80 is RTP version 2 with no padding, extension or CSRCs. Payload type 96 is joined to
        // the marker bit, and `writeShort` keeps only the low 16 bits of the counter, so the
        // sequence wraps.
        header.writeByte(0x80)
        header.writeByte((bmarker.toInt() shl 7)  or  96)
        header.writeShort(videoSequence++)
        header.writeInt(videoTimestamp)
        header.writeInt(videoRtpSSrc)
    }

    private fun writeAudioRtpHeader(header: ByteBuf, bmarker: Byte) {
        header.writeByte(0x80)
        header.writeByte((bmarker.toInt() shl 7)  or  96)
        header.writeShort(audioSequence++)
        header.writeInt(audioTimestamp)
        header.writeInt(audioRtpSSrc)
    }

    // AU-headers-length (16 bits) followed by a 13-bit AU size and 3-bit index
    private fun writeAUHeader(header: ByteBuf, length: Int) {
        // 0x0010 says the AU headers take 16 bits. The 13-bit size is split: `length shr 5` gives
        // the high 8 bits and `length shl 3` puts the low 5 bits at the top of the last byte.
        val bAUHeader = byteArrayOf(0x00, 0x10, (length shr 5).toByte(), (length shl 3).toByte())
        // Clears the three low bits, which hold the AU index.
        bAUHeader[3] = bAUHeader[3] and 0x07.inv().toByte()
        bAUHeader[3] = bAUHeader[3] or 0
        header.writeBytes(bAUHeader)
    }
}
