/*
 * Stand-in for libstreaming's AACADTSPacketizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileAACPacketizer, which reads the ADTS stream in its own
 * run()): the packetizer of an AAC stream, with fill to read whole parts of a frame.
 */
package net.majorkernelpanic.streaming.rtp;

import java.io.IOException;

public abstract class AACADTSPacketizer extends AbstractPacketizer {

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
