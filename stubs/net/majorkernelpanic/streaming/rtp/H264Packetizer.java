/*
 * Stand-in for libstreaming's H264Packetizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileH264Packetizer). Each send() reads one NAL unit and sends
 * it as RTP (RFC 6184): in one packet when it fits, otherwise as FU-A fragments, with the SPS and
 * PPS in front of every IDR unit once they are known. The input comes in one of three forms
 * (streamType): 0, NAL units preceded by their 4-byte length (MediaRecorder's MP4 output after the
 * mdat box header); 1, encoder buffers starting with a 4-byte start code; 2, encoder buffers
 * without start code. fill throws TryAgainException when the encoder has nothing yet. After a
 * pre-stop (isPreStop, set by subclasses) stop() leaves the thread running so that it drains the
 * encoder while the stream shuts it down.
 */
package net.majorkernelpanic.streaming.rtp;

import android.util.Log;

import java.io.IOException;

public class H264Packetizer extends AbstractPacketizer {

    /** The input has no data yet; reading later may succeed. */
    public static class TryAgainException extends Exception {
        public TryAgainException() {
            super("No data from the encoder yet");
        }
    }

    /** Largest NAL unit sent in one packet, and largest fragment of a bigger one. */
    private static final int MAX_PAYLOAD = 4958;

    /** Four length or start-code bytes, then the NAL header byte in header[4]. */
    protected byte[] header = new byte[5];
    protected int naluLength = 0;
    protected int streamType = 1;
    /** Time between two units in streamType 0, in nanoseconds. */
    protected long delay = 1000000000L / 25;
    /** SPS/PPS units seen in the stream itself. */
    protected int count = 0;
    protected byte[] sps = null, pps = null;

    public H264Packetizer() {
        super();
        socket.setClockFrequency(90000);
    }

    public void setStreamParameters(byte[] pps, byte[] sps) {
        this.pps = pps;
        this.sps = sps;
    }

    public void setFrameRate(int fps) {
        delay = 1000000000L / fps;
    }

    @Override
    public void run() {
        streamType = is instanceof MediaCodecInputStream ? 1 : 0;
        count = 0;
        try {
            while (!Thread.interrupted()) {
                if (isPreStop()) {
                    fakePrepareAfterPreStop();
                    break;
                }
                send();
            }
        } catch (IOException | InterruptedException ignored) {
        }
        Log.d("H264Packetizer", "H264 packetizer stopped");
    }

    @Override
    public void stop() {
        if (isPreStop()) mThread = null;
        else super.stop();
    }

    protected boolean isPreStop() {
        return false;
    }

    /** Reads and drops the input until the encoder has nothing more. */
    protected void fakePrepareAfterPreStop() throws IOException, InterruptedException {
        byte[] sink = new byte[65536];
        try {
            while (true) fill(sink, 0, sink.length);
        } catch (TryAgainException drained) {
        }
    }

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
    protected void send() throws IOException, InterruptedException {
        try {
            if (streamType == 0) {
                fill(header, 0, 5);
                ts += delay;
                naluLength = header[3] & 0xFF | (header[2] & 0xFF) << 8 | (header[1] & 0xFF) << 16 | (header[0] & 0xFF) << 24;
                if (naluLength > 100000 || naluLength < 0) resync();
            } else if (streamType == 1) {
                fill(header, 0, 5);
                ts = ((MediaCodecInputStream) is).getLastBufferInfo().presentationTimeUs * 1000L;
                naluLength = is.available() + 1;
                if (!(header[0] == 0 && header[1] == 0 && header[2] == 0)) {
                    // no start code: this encoder writes bare units
                    streamType = 2;
                    return;
                }
            } else {
                fill(header, 0, 1);
                header[4] = header[0];
                ts = ((MediaCodecInputStream) is).getLastBufferInfo().presentationTimeUs * 1000L;
                naluLength = is.available() + 1;
            }

            int type = header[4] & 0x1F;
            if (type == 7 || type == 8) {
                // The stream carries its own SPS and PPS: stop adding ours after a few
                if (++count > 4) sps = pps = null;
            }
            if (type == 5 && sps != null && pps != null) {
                sendUnit(sps);
                sendUnit(pps);
            }

            if (naluLength <= MAX_PAYLOAD) {
                buffer = socket.requestBuffer();
                buffer[rtphl] = header[4];
                int len = fill(buffer, rtphl + 1, naluLength - 1);
                socket.updateTimestamp(ts);
                socket.markNextPacket();
                super.send(len + 1 + rtphl);
            } else {
                // FU-A: indicator with the unit's NRI and type 28, FU header with start bit and type
                header[0] = (byte) ((header[4] & 0x60) | 28);
                header[1] = (byte) ((header[4] & 0x1F) | 0x80);
                int sum = 1;
                while (sum < naluLength) {
                    buffer = socket.requestBuffer();
                    buffer[rtphl] = header[0];
                    buffer[rtphl + 1] = header[1];
                    socket.updateTimestamp(ts);
                    int len = fill(buffer, rtphl + 2, Math.min(naluLength - sum, MAX_PAYLOAD));
                    sum += len;
                    if (sum >= naluLength) {
                        buffer[rtphl + 1] |= 0x40; // end bit
                        socket.markNextPacket();
                    }
                    super.send(len + rtphl + 2);
                    header[1] &= 0x7F; // start bit only on the first fragment
                }
            }
        } catch (TryAgainException e) {
            // nothing from the encoder yet
        }
    }

    private void sendUnit(byte[] unit) throws IOException, InterruptedException {
        buffer = socket.requestBuffer();
        socket.markNextPacket();
        socket.updateTimestamp(ts);
        System.arraycopy(unit, 0, buffer, rtphl, unit.length);
        super.send(unit.length + rtphl);
    }
}
