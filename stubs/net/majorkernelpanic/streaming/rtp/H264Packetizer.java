/*
 * Stand-in for libstreaming's H264Packetizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileH264Packetizer). run() calls send() until stopped; send()
 * is the subclass's and reads one NAL unit a call into header (four length or start-code bytes,
 * then the NAL header byte in header[4]) and naluLength. The input comes in one of three forms
 * (streamType): 0, NAL units preceded by their 4-byte length; 1, encoder buffers starting with a
 * 4-byte start code (the MediaCodecInputStream the H.264 stream gives, hence the start value);
 * 2, encoder buffers without start code. fill throws TryAgainException when the encoder has
 * nothing yet. sps and pps are set by the stream once known. After a pre-stop (isPreStop) stop()
 * leaves the thread running so that it drains the encoder while the stream shuts it down.
 */
package net.majorkernelpanic.streaming.rtp;

import android.util.Log;

import java.io.IOException;

public abstract class H264Packetizer extends AbstractPacketizer {

    /** The input has no data yet; reading later may succeed. */
    public static class TryAgainException extends Exception {
        public TryAgainException() {
            super("No data from the encoder yet");
        }
    }

    protected byte[] header = new byte[5];
    protected int naluLength = 0;
    protected int streamType = 1;
    /** Time between two units in streamType 0, in nanoseconds. */
    protected long delay = 1000000000L / 25;
    /** SPS/PPS units seen in the stream itself. */
    protected int count = 0;
    protected byte[] sps = null, pps = null;

    public void setStreamParameters(byte[] pps, byte[] sps) {
        this.pps = pps;
        this.sps = sps;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) send();
        } catch (IOException | InterruptedException ignored) {
        }
        Log.d("H264Packetizer", "H264 packetizer stopped");
    }

    @Override
    public void stop() {
        if (isPreStop()) mThread = null;
        else super.stop();
    }

    protected abstract boolean isPreStop();

    /** Reads and drops the input until the encoder has nothing more. */
    protected abstract void fakePrepareAfterPreStop() throws IOException, InterruptedException;

    /** Reads length bytes; returns the count read. */
    protected int fill(byte[] buffer, int offset, int length) throws IOException, InterruptedException, TryAgainException {
        int sum = 0;
        while (sum < length) {
            if (Thread.interrupted()) throw new InterruptedException();
            int len = is.read(buffer, offset + sum, length - sum);
            if (len < 0) throw new IOException("End of stream");
            if (len == 0) throw new TryAgainException();
            sum += len;
        }
        return sum;
    }

    /** In streamType 0, skips bytes until a plausible length and slice header follow. */
    protected void resync() throws IOException, InterruptedException, TryAgainException {
        while (true) {
            System.arraycopy(header, 1, header, 0, 4);
            fill(header, 4, 1);
            naluLength = header[3] & 0xFF | (header[2] & 0xFF) << 8 | (header[1] & 0xFF) << 16 | (header[0] & 0xFF) << 24;
            int type = header[4] & 0x1F;
            if (naluLength > 0 && naluLength < 100000 && (header[4] & 0x80) == 0 && (type == 1 || type == 5)) return;
        }
    }

    /** Reads one NAL unit and sends it. */
    protected abstract void send() throws IOException, InterruptedException;
}
