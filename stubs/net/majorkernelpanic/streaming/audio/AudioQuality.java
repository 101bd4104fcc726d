/*
 * Stand-in for libstreaming's AudioQuality (net.majorkernelpanic.streaming.audio), written from
 * this project's callers (AvcSessionBuilder, AccSessionBuilder): sampling rate in Hz and bit rate in
 * bit/s of an audio track.
 */
package net.majorkernelpanic.streaming.audio;

public class AudioQuality {

    public int samplingRate;
    public int bitRate;

    public AudioQuality(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
