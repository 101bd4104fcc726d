/*
 * Stand-in for libstreaming's AACADTSPacketizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileAACPacketizer). run() reads an ADTS stream (as
 * MediaRecorder writes it with OutputFormat.AAC_ADTS), takes each frame without its ADTS header and
 * sends it as RTP in AAC-hbr mode (RFC 3640): a 16-bit AU-headers-length, one AU header with the
 * 13-bit frame size and a 3-bit index, then the frame, split over several packets when it is
 * larger than one packet holds. The RTP clock is the sampling rate the ADTS header names.
 */
package net.majorkernelpanic.streaming.rtp;

import android.util.Log;

import net.majorkernelpanic.streaming.audio.AACStream;

import java.io.IOException;

public class AACADTSPacketizer extends AbstractPacketizer {

    private static final int MAX_PAYLOAD = 4956;

    public AACADTSPacketizer() {
        super();
    }

    @Override
    public void run() {
        byte[] header = new byte[9];
        try {
            while (!Thread.interrupted()) {
                // Sync word: 12 bits set
                while (true) {
                    if ((is.read() & 0xFF) != 0xFF) continue;
                    int second = is.read();
                    if (second < 0) throw new IOException("End of stream");
                    if ((second & 0xF0) == 0xF0) {
                        header[1] = (byte) second;
                        break;
                    }
                }
                fill(header, 2, 5);
                boolean protectionAbsent = (header[1] & 0x01) != 0;
                if (!protectionAbsent) fill(header, 7, 2); // CRC
                int frameLength = ((header[3] & 0x03) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
                int auSize = frameLength - (protectionAbsent ? 7 : 9);
                int samplingRate = AACStream.AUDIO_SAMPLING_RATES[(header[2] & 0x3C) >> 2];
                socket.setClockFrequency(samplingRate);
                // 1024 samples per frame, in ns
                ts += 1024L * 1000000000L / samplingRate;

                int sum = 0;
                while (sum < auSize) {
                    buffer = socket.requestBuffer();
                    socket.updateTimestamp(ts);
                    int len = Math.min(auSize - sum, MAX_PAYLOAD);
                    if (sum + len >= auSize) socket.markNextPacket();
                    fill(buffer, rtphl + 4, len);
                    buffer[rtphl] = 0;
                    buffer[rtphl + 1] = 0x10; // 16 bits of AU headers
                    buffer[rtphl + 2] = (byte) (auSize >> 5);
                    buffer[rtphl + 3] = (byte) (auSize << 3); // low bits: AU-Index 0
                    send(rtphl + 4 + len);
                    sum += len;
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
        Log.d("AACADTSPacketizer", "AAC ADTS packetizer stopped");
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
