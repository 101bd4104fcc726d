/*
 * Encodes stream frames (length-prefixed H.264 NAL units, as StreamHub passes them on) into an FLV
 * video stream. SPS and PPS units are kept; once both are known the FLV header and an AVC sequence
 * header tag go out, and again whenever either changes. The other units of a frame go out as one
 * AVC NALU tag, marked as key frame when it holds an IDR slice, stamped with the milliseconds
 * since the first frame. Frames before the first sequence header are dropped. Each outgoing
 * ByteBuf passes through WrappedFlvBuf, which subclasses override to wrap it for their transport.
 */
package com.zalvetia.vcam.shared.network.stream.handler;

import com.zalvetia.vcam.shared.network.stream.streamhub.StreamFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.Arrays;
import java.util.List;

public class H264FrameToFlvByteBuf extends MessageToMessageEncoder<StreamFrame> {
    private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int NAL_IDR = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;

    private byte[] sps;
    private byte[] pps;
    private boolean headerSent = false;
    private boolean configSent = false;
    private long startTime = -1;

    @Override
    protected void encode(ChannelHandlerContext ctx, StreamFrame frame, List<Object> out) {
        long now = System.currentTimeMillis();
        if (startTime < 0) startTime = now;
        ByteBuf in = frame.content().duplicate();
        ByteBuf nalus = ctx.alloc().buffer();
        boolean isKey = false;
        while (in.readableBytes() > 4) {
            int len = in.readInt();
            if (len <= 0 || len > in.readableBytes()) break;
            int type = in.getByte(in.readerIndex()) & 0x1F;
            if (type == NAL_SPS || type == NAL_PPS) {
                byte[] nal = new byte[len];
                in.readBytes(nal);
                if (!Arrays.equals(nal, type == NAL_SPS ? sps : pps)) configSent = false;
                if (type == NAL_SPS) sps = nal; else pps = nal;
            } else {
                isKey |= type == NAL_IDR;
                nalus.writeInt(len).writeBytes(in, len);
            }
        }
        if (!configSent && sps != null && pps != null) {
            if (!headerSent) {
                out.add(WrappedFlvBuf(Unpooled.wrappedBuffer(FLV_HEADER)));
                headerSent = true;
            }
            ByteBuf config = ctx.alloc().buffer()
                    .writeByte(1).writeByte(sps[1]).writeByte(sps[2]).writeByte(sps[3])
                    .writeByte(0xFF).writeByte(0xE1).writeShort(sps.length).writeBytes(sps)
                    .writeByte(1).writeShort(pps.length).writeBytes(pps);
            out.add(WrappedFlvBuf(videoTag(ctx.alloc(), (int) (now - startTime), 0x17, 0, config)));
            configSent = true;
        }
        if (configSent && nalus.isReadable()) {
            out.add(WrappedFlvBuf(videoTag(ctx.alloc(), (int) (now - startTime), isKey ? 0x17 : 0x27, 1, nalus)));
        } else {
            nalus.release();
        }
    }

    /**
     * One FLV video tag with its trailing previous-tag-size; body is released.
     */
    private static ByteBuf videoTag(ByteBufAllocator alloc, int timestamp, int frameAndCodec, int packetType, ByteBuf body) {
        int dataSize = 5 + body.readableBytes();
        ByteBuf tag = alloc.buffer(11 + dataSize + 4);
        tag.writeByte(9).writeMedium(dataSize).writeMedium(timestamp).writeByte(timestamp >>> 24).writeMedium(0);
        tag.writeByte(frameAndCodec).writeByte(packetType).writeMedium(0);
        tag.writeBytes(body);
        body.release();
        tag.writeInt(11 + dataSize);
        return tag;
    }

    /**
     * Hook for the message that carries an FLV ByteBuf; here the ByteBuf itself.
     */
    protected Object WrappedFlvBuf(ByteBuf Buf) {
        return Buf;
    }
}
