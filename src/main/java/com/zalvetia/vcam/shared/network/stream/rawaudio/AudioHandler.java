/*
 * Netty inbound handler that copies each non-empty ByteBuf message into a fresh byte array. The
 * array starts with the header bytes from the machine's AACHeader() and is followed by the message
 * payload. It then submits a task to a private single-thread executor, which keeps that work off
 * the Netty event-loop thread.
 */
package com.zalvetia.vcam.shared.network.stream.rawaudio;

import com.zalvetia.vcam.shared.SharedMachine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioHandler extends SimpleChannelInboundHandler<ByteBuf> {

    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order. Each
     * handler instance owns its own executor.
     */
    private final ExecutorService sequenceExecutor = Executors.newSingleThreadExecutor();
    private SharedMachine mMachine;

    public AudioHandler(SharedMachine machine)
    {
        mMachine = machine;
    }

    //do not modify content of msg
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {

        int length = msg.readableBytes();
        // Empty messages are skipped entirely, so no array is built and no task is submitted.
        if (length > 0) {

            // The size is header length plus payload length. For example, a 2-byte header and 10
            // readable bytes give a 12-byte array whose payload starts at index 2.
            byte[] data = new byte[(mMachine.AACHeader().length + length)];

            //prepend aac header
            System.arraycopy(mMachine.AACHeader(), 0, data, 0, mMachine.AACHeader().length);

            //copy original data
            msg.readBytes(data, mMachine.AACHeader().length, length);

            sequenceExecutor.submit(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
