/*
 * Stand-in for libstreaming's H264Stream (net.majorkernelpanic.streaming.video), written from this
 * project's callers (libstream/FileH264Stream, AvcSessionBuilder). Encodes the camera as H.264 and
 * hands it to its subclass's H264Packetizer. The builder picks streaming method 5, so the only path
 * is MediaCodec: the camera's NV21 preview frames go into an encoder ("video/avc", semi-planar
 * input) whose output the packetizer reads.
 * mConfig holds SPS and PPS (Base64) once the encoder's output format names them; they are kept in
 * the preferences per frame size so that a later start knows them at once.
 */
package net.majorkernelpanic.streaming.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.util.Base64;

import net.majorkernelpanic.streaming.rtp.H264Packetizer;
import net.majorkernelpanic.streaming.rtp.MediaCodecInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class H264Stream extends VideoStream {

    /** SPS and PPS of the stream, Base64 without line breaks. */
    public static class Config {
        private final String mB64SPS, mB64PPS;

        public Config(String b64sps, String b64pps) {
            mB64SPS = b64sps;
            mB64PPS = b64pps;
        }

        public String getB64SPS() {
            return mB64SPS;
        }

        public String getB64PPS() {
            return mB64PPS;
        }
    }

    protected Config mConfig;

    public H264Stream(Context context) {
        super();
        if (context != null) mSettings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public synchronized void start() throws IOException {
        if (mConfig == null && mSettings != null) {
            String[] saved = mSettings.getString(settingsKey(), "").split(",");
            if (saved.length == 2) mConfig = new Config(saved[0], saved[1]);
        }
        super.start();
    }

    @Override
    protected void encodeWithMediaCodec() throws IOException {
        openCamera();
        mMediaCodec = MediaCodec.createEncoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mQuality.resX, mQuality.resY);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mQuality.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mQuality.framerate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        final MediaCodec codec = mMediaCodec;
        final int lumaSize = mQuality.resX * mQuality.resY;
        for (int i = 0; i < 5; i++) mCamera.addCallbackBuffer(new byte[lumaSize * 3 / 2]);
        mCamera.setPreviewCallbackWithBuffer((data, camera) -> {
            try {
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    input.put(data, 0, lumaSize);
                    // NV21 chroma is V,U pairs; the encoder wants U,V
                    for (int i = lumaSize; i + 1 < data.length; i += 2) {
                        input.put(data[i + 1]);
                        input.put(data[i]);
                    }
                    codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, 0);
                }
            } catch (IllegalStateException stopped) {
                // the encoder has been stopped
            }
            camera.addCallbackBuffer(data);
        });
        mCamera.startPreview();
        startPacketizer(new MediaCodecInputStream(codec) {
            @Override
            protected void onFormatChanged(MediaFormat outputFormat) {
                ByteBuffer sps = outputFormat.getByteBuffer("csd-0"), pps = outputFormat.getByteBuffer("csd-1");
                if (sps != null && pps != null) setConfig(unit(sps), unit(pps));
            }
        });
    }

    private void setConfig(byte[] sps, byte[] pps) {
        mConfig = new Config(Base64.encodeToString(sps, Base64.NO_WRAP), Base64.encodeToString(pps, Base64.NO_WRAP));
        ((H264Packetizer) mPacketizer).setStreamParameters(pps, sps);
        if (mSettings != null) {
            mSettings.edit().putString(settingsKey(), mConfig.getB64SPS() + "," + mConfig.getB64PPS()).apply();
        }
    }

    /** The bytes of a codec-specific-data buffer without its start code. */
    private static byte[] unit(ByteBuffer csd) {
        byte[] bytes = new byte[csd.remaining()];
        csd.duplicate().get(bytes);
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) start++;
        if (start > 0 && bytes[start] == 1) start++;
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private String settingsKey() {
        return "libstreaming-h264-" + mQuality.resX + "x" + mQuality.resY;
    }

    @Override
    public String getSessionDescription() {
        String fmtp = "packetization-mode=1;";
        if (mConfig != null) {
            byte[] sps = Base64.decode(mConfig.getB64SPS(), Base64.NO_WRAP);
            fmtp += String.format("profile-level-id=%02x%02x%02x;sprop-parameter-sets=%s,%s;",
                    sps[1], sps[2], sps[3], mConfig.getB64SPS(), mConfig.getB64PPS());
        }
        return "m=video " + mRtpPort + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 " + fmtp + "\r\n";
    }
}
