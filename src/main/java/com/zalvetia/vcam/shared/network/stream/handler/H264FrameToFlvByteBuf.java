/*
 * Base of H264FrameToFlvWebsocketFrame, which nothing in this app creates: only the hook that a
 * subclass overrides to wrap each FLV ByteBuf for its transport; here the ByteBuf itself.
 */
package com.zalvetia.vcam.shared.network.stream.handler;

import io.netty.buffer.ByteBuf;

public class H264FrameToFlvByteBuf {

    protected Object WrappedFlvBuf(ByteBuf Buf) {
        return Buf;
    }
}
