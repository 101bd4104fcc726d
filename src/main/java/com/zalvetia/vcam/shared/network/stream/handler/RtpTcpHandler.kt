/*
 * Sends stream frames to one host over a Netty TCP client connection tied to a parent channel.
 * setup must run first: it closes any earlier connection, then connects and blocks until the
 * attempt ends. writeFrame holds frames back until a key frame has gone out and stamps each sent
 * frame from a running counter. close drops the connection and removes this host's sinks from
 * StreamHub.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import android.util.Log

import com.zalvetia.vcam.shared.network.netty.codec.StreamFrameCodec
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub

import io.netty.bootstrap.Bootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.WriteBufferWaterMark
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

import java.net.InetSocketAddress
import java.net.SocketException

class RtpTcpHandler(val ip: String, val port:Int, val parent: SocketChannel):
    FrameHandler {


    companion object{
        const val TAG = "RtpTcpHandler"
    }
    var channelFuture: ChannelFuture? = null
    var sentKeyFrame : Boolean = false
    var timeStamp = 0


    override val videoTimeStamp:Int
        get() = timeStamp

    override fun setup(eventLoop: EventLoopGroup){
        close()

        val clientBootstrap = Bootstrap()
            .group(eventLoop)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.SO_SNDBUF, 1024*1024)
            .option(ChannelOption.SO_REUSEADDR, true)
            .option(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark(104857, 943718))
            .remoteAddress(InetSocketAddress(ip, port))
            .handler(object : ChannelInitializer<SocketChannel>(){
                override fun initChannel(ch: SocketChannel?) {
                    ch?.pipeline()?.addLast(StreamFrameCodec())
                }
            })

        // A new connection must start with a key frame, so the flag is cleared before connecting.
        sentKeyFrame = false

        channelFuture = clientBootstrap.connect()
        channelFuture?.addListener {
            Log.i(TAG, "Setup channel: ${it.isSuccess}")
        }
        // Blocks the caller until the connect attempt completes; a failed attempt is rethrown
        // here.
        channelFuture?.sync()
    }

    @Throws(SocketException::class)
    override fun writeFrame(frame: StreamFrame, isVideo: Boolean): Boolean{

        if(!frame.bIsKey && !sentKeyFrame){
            return false
        }

        // A dead connection also takes down the parent channel, and the exception tells the caller
        // to stop writing.
        if(channelFuture?.channel()?.isActive != true) {
            //Close parent channel
            parent.close()
            throw SocketException("Tcp channel closed!!")
        }

        if(channelFuture?.channel()?.isWritable != true){
            // A dropped frame breaks the sequence, so sending resumes only at the next key frame.
            sentKeyFrame = false
            Log.d(TAG, "TCP Buffer is full!")
            return false
        }

        if(!sentKeyFrame && frame.bIsKey){
            sentKeyFrame = true
        }

        frame.timeStamp = timeStamp

        // Each written frame advances the counter by 2700, so the first gets 0 and the third 5400.
        timeStamp += RtpUdpHandler.videoTimeDelta


        channelFuture?.channel()?.writeAndFlush(frame)
        return true
    }

    @Synchronized
    override fun close() {
        if(channelFuture != null){
            Log.d(TAG, "TCP channel closed")
            channelFuture?.channel()?.close()
            channelFuture = null
            // Sinks are removed only when a connection existed, so later close calls do nothing.
            StreamHub.removeVideoSink(ip)
            StreamHub.removeAudioSink(ip)
        }

    }
}
