/*
 * Stand-in for libstreaming's VideoQuality (net.majorkernelpanic.streaming.video), written from
 * this project's callers (AvcSession's presets): frame size, frame rate and bit rate (bit/s) of a
 * video track.
 */
package net.majorkernelpanic.streaming.video;

public class VideoQuality {

    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;

    public VideoQuality(int resX, int resY, int framerate, int bitrate) {
        this.resX = resX;
        this.resY = resY;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }
}
