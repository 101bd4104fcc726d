/*
 * Wraps a frame's ByteBuf as a Netty ByteBufHolder with key-frame and timing fields. copy()
 * duplicates both the bytes and the fields, so each receiver can release its own copy
 * independently.
 */
package com.zalvetia.vcam.shared.network.stream.streamhub;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

public class StreamFrame extends DefaultByteBufHolder {
    public boolean bIsKey;
    public int dwTime;
    public int size;
    public int timeStamp;

    public StreamFrame(ByteBuf _data) {
        super(_data);
        // size is recorded once at construction and is not updated if the buffer is read
        // afterwards.
        size = _data.readableBytes();
    }

    @Override
    public StreamFrame copy() {
        // content().copy() makes a separate buffer with its own reference count, so releasing the
        // original leaves this copy intact.
        StreamFrame newFrame = new StreamFrame(content().copy());
        newFrame.dwTime = dwTime;
        newFrame.bIsKey = bIsKey;
        newFrame.size = size;
        newFrame.timeStamp = timeStamp;
        return newFrame;
    }
}
