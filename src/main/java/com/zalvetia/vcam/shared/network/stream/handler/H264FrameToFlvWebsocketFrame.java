/*
 * Subclass of H264FrameToFlvByteBuf whose WrappedFlvBuf hook returns each FLV ByteBuf wrapped in a
 * BinaryWebSocketFrame.
 */
package com.zalvetia.vcam.shared.network.stream.handler;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

public class H264FrameToFlvWebsocketFrame extends H264FrameToFlvByteBuf {

    @Override
    protected Object WrappedFlvBuf(ByteBuf Buf) {
        return new BinaryWebSocketFrame(Buf);
    }

}
