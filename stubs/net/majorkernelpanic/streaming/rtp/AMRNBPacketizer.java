/*
 * Stand-in for libstreaming's AMRNBPacketizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileAMRNBPacketizer). run() reads an AMR-NB file stream (the
 * 6-byte "#!AMR\n" header, then frames each led by a TOC byte, as MediaRecorder writes it with
 * OutputFormat.AMR_NB) and sends one frame per RTP packet in octet-aligned mode (RFC 4867): a CMR
 * byte, the TOC byte, then the frame. sFrameBits gives a frame's size in bits by frame type.
 */
package net.majorkernelpanic.streaming.rtp;

import android.util.Log;

import java.io.IOException;

public class AMRNBPacketizer extends AbstractPacketizer {

    /** Bits per frame for frame types 0-7 (4.75 to 12.2 kbit/s), 8 (SID); 9-15 carry no speech. */
    protected static final int[] sFrameBits = {95, 103, 118, 134, 148, 159, 204, 244, 39, 0, 0, 0, 0, 0, 0, 0};

    protected int samplingRate = 8000;

    public AMRNBPacketizer() {
        super();
        socket.setClockFrequency(samplingRate);
    }

    @Override
    public void run() {
        byte[] header = new byte[6];
        try {
            fill(header, 0, 6);
            if (header[5] != '\n') {
                Log.e("AMRNBPacketizer", "Not an AMR-NB stream");
                return;
            }
            while (!Thread.interrupted()) {
                buffer = socket.requestBuffer();
                buffer[rtphl] = (byte) 0xF0; // CMR: no mode request
                fill(buffer, rtphl + 1, 1);  // TOC
                int frameLength = (sFrameBits[(buffer[rtphl + 1] >> 3) & 0x0F] + 7) / 8;
                fill(buffer, rtphl + 2, frameLength);
                // 160 samples per frame, in ns
                ts += 160L * 1000000000L / samplingRate;
                socket.updateTimestamp(ts);
                socket.markNextPacket();
                send(rtphl + 2 + frameLength);
            }
        } catch (IOException | InterruptedException ignored) {
        }
        Log.d("AMRNBPacketizer", "AMR-NB packetizer stopped");
    }

    /** Reads length bytes; returns the count read. */
    protected int fill(byte[] buffer, int offset, int length) throws IOException {
        int sum = 0;
        while (sum < length) {
            int len = is.read(buffer, offset + sum, length - sum);
            if (len < 0) throw new IOException("End of stream");
            sum += len;
        }
        return sum;
    }
}
