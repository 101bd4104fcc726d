/*
 * Stand-in for libstreaming's AMRNBPacketizer (net.majorkernelpanic.streaming.rtp), written from
 * this project's callers (libstream/FileAMRNBPacketizer, which reads the AMR-NB stream in its own
 * run()): the packetizer of an AMR-NB stream (8 kHz). It reads whole frames with the fill of
 * AACADTSPacketizer, whose only other part it takes. sFrameBits gives a frame's size in bits by
 * frame type (RFC 4867).
 */
package net.majorkernelpanic.streaming.rtp;

public abstract class AMRNBPacketizer extends AACADTSPacketizer {

    /** Bits per frame for frame types 0-7 (4.75 to 12.2 kbit/s), 8 (SID); 9-15 carry no speech. */
    protected static final int[] sFrameBits = {95, 103, 118, 134, 148, 159, 204, 244, 39, 0, 0, 0, 0, 0, 0, 0};

    protected int samplingRate = 8000;
}
