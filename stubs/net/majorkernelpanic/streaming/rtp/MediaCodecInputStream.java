/*
 * Stand-in for libstreaming's MediaCodecInputStream (net.majorkernelpanic.streaming.rtp), written
 * from this project's callers (FileH264Packetizer, the H.264 stream). Reads an encoder's output
 * buffers as a byte stream, one buffer at a time: a read never crosses into the next buffer,
 * available() is what is left of the current one and getLastBufferInfo() describes it. A read
 * returns 0 when the encoder has nothing after half a second (INFO_TRY_AGAIN_LATER); a stopped or
 * released encoder makes it throw IOException.
 */
package net.majorkernelpanic.streaming.rtp;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MediaCodecInputStream extends InputStream {

    private final MediaCodec mMediaCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer mBuffer = null;
    private int mIndex = -1;

    public MediaCodecInputStream(MediaCodec mediaCodec) {
        mMediaCodec = mediaCodec;
    }

    /** Called with the encoder's output format once it is known (for H.264 it holds SPS and PPS). */
    protected void onFormatChanged(MediaFormat format) {
    }

    public MediaCodec.BufferInfo getLastBufferInfo() {
        return mBufferInfo;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0) ;
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            while (mBuffer == null) {
                int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 500000);
                if (index >= 0) {
                    mIndex = index;
                    mBuffer = mMediaCodec.getOutputBuffer(index);
                    mBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    mBuffer.position(mBufferInfo.offset);
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onFormatChanged(mMediaCodec.getOutputFormat());
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return 0;
                }
            }
            int n = Math.min(len, mBuffer.remaining());
            mBuffer.get(b, off, n);
            if (!mBuffer.hasRemaining()) {
                mMediaCodec.releaseOutputBuffer(mIndex, false);
                mBuffer = null;
            }
            return n;
        } catch (IllegalStateException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int available() {
        return mBuffer == null ? 0 : mBuffer.remaining();
    }
}
