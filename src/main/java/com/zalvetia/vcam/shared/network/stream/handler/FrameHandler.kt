/*
 * Contract for a frame sink that is set up on a Netty event loop, fed through writeFrame and
 * closed when done.
 */
package com.zalvetia.vcam.shared.network.stream.handler

import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame

import io.netty.channel.EventLoopGroup

import java.net.SocketException

interface FrameHandler {
    fun close()
    fun setup(eventLoop: EventLoopGroup)
    @Throws(SocketException::class)
    fun writeFrame(frame: StreamFrame, isVideo: Boolean): Boolean
    val videoTimeStamp: Int
}
