/*
 * An H.264 encoder fed through an input Surface (draw into getInputSurface() with EGL, then call
 * drainEncoder). Each encoded access unit goes to the data callback as a fresh byte array in
 * Annex-B form, with the timestamp given to drainEncoder, and as the codec's own buffer to the
 * muxer callback. SPS and PPS are taken from the output format (csd-0, csd-1) with their start
 * codes; the codec-config buffer itself is not passed on.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.zalvetia.vcam.shared.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoderCore {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    // A key frame every second, so a stream client or a new recording waits at most that long.
    private static final int IFRAME_INTERVAL = 1;
    private static final long DRAIN_TIMEOUT_US = 10000;

    public interface DataCallback {
        void onData(byte[] data, long timestamp);
    }

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaFormat mMediaFormat;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private volatile byte[] mSpsBytes;
    private volatile byte[] mPpsBytes;
    private DataCallback mDataCallback;
    private Utils.EncodedVideoDataCallback mMuxerCallback;

    /**
     * Configures and starts the encoder; bitRate is in bits per second.
     */
    public VideoEncoderCore(int width, int height, int bitRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mMediaFormat = format;

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public void setDataCallback(DataCallback cb) {
        mDataCallback = cb;
    }

    public void setMuxerCallback(Utils.EncodedVideoDataCallback cb) {
        mMuxerCallback = cb;
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * The codec's output format once it has announced one, the requested format before that.
     */
    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    /** SPS with its start code; null until the encoder has produced it. */
    public byte[] getSpsBytes() {
        return mSpsBytes;
    }

    /** PPS with its start code; null until the encoder has produced it. */
    public byte[] getPpsBytes() {
        return mPpsBytes;
    }

    /** SPS followed by PPS, or null while either is unknown. */
    public byte[] getSpsPps() {
        byte[] sps = mSpsBytes;
        byte[] pps = mPpsBytes;
        if (sps == null || pps == null) {
            return null;
        }
        byte[] both = new byte[sps.length + pps.length];
        System.arraycopy(sps, 0, both, 0, sps.length);
        System.arraycopy(pps, 0, both, sps.length, pps.length);
        return both;
    }

    /**
     * Passes on all output that is ready. With endOfStream the input is ended first and this
     * waits for the codec's last buffer.
     */
    public void drainEncoder(boolean endOfStream, long timestamp) {
        if (mEncoder == null) {
            return;
        }
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? DRAIN_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMediaFormat = mEncoder.getOutputFormat();
                mSpsBytes = bytesOf(mMediaFormat.getByteBuffer("csd-0"));
                mPpsBytes = bytesOf(mMediaFormat.getByteBuffer("csd-1"));
            } else if (index >= 0) {
                ByteBuffer encoded = mEncoder.getOutputBuffer(index);
                boolean config = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (encoded != null && !config && mBufferInfo.size > 0) {
                    encoded.position(mBufferInfo.offset);
                    encoded.limit(mBufferInfo.offset + mBufferInfo.size);
                    if (mMuxerCallback != null) {
                        mMuxerCallback.callbeck(encoded.duplicate(), mBufferInfo);
                    }
                    if (mDataCallback != null) {
                        byte[] data = new byte[mBufferInfo.size];
                        encoded.get(data);
                        mDataCallback.onData(data, timestamp);
                    }
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    private static byte[] bytesOf(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }
}
