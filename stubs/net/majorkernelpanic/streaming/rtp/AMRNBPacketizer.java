/*
 * Stand-in for libstreaming's AMRNBPacketizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileAMRNBPacketizer, which reads the AMR-NB stream in its own
 * run()): the packetizer of an AMR-NB stream (8 kHz), with fill to read whole frames. sFrameBits
 * gives a frame's size in bits by frame type (RFC 4867).
 */
package net.majorkernelpanic.streaming.rtp;

import java.io.IOException;

public abstract class AMRNBPacketizer extends AbstractPacketizer {

    /** Bits per frame for frame types 0-7 (4.75 to 12.2 kbit/s), 8 (SID); 9-15 carry no speech. */
    protected static final int[] sFrameBits = {95, 103, 118, 134, 148, 159, 204, 244, 39, 0, 0, 0, 0, 0, 0, 0};

    protected int samplingRate = 8000;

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
