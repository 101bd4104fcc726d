/*
 * Stand-in for libstreaming's AMRNBStream (net.majorkernelpanic.streaming.audio), written from this
 * project's callers (libstream/FileAMRNBStream). AMR-NB recorded by MediaRecorder (8 kHz, 12.2
 * kbit/s) and read by its subclass's AMRNBPacketizer.
 */
package net.majorkernelpanic.streaming.audio;

import android.media.MediaRecorder;

public class AMRNBStream extends AudioStream {

    public AMRNBStream() {
        super();
        mOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
        mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
        mQuality = new AudioQuality(8000, 12200);
    }

    @Override
    public String getSessionDescription() {
        return "m=audio " + mRtpPort + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 AMR/8000\r\n"
                + "a=fmtp:96 octet-align=1;\r\n";
    }
}
