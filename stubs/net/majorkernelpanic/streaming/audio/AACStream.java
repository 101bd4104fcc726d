/*
 * Stand-in for libstreaming's AACStream (net.majorkernelpanic.streaming.audio), written from this
 * project's callers (libstream/FileAACStream, FileAACPacketizer). AAC-LC recorded by MediaRecorder
 * as an ADTS stream and read by its subclass's AACADTSPacketizer. AUDIO_SAMPLING_RATES is the
 * MPEG-4 sampling frequency table that ADTS headers index.
 */
package net.majorkernelpanic.streaming.audio;

import android.media.MediaRecorder;

public class AACStream extends AudioStream {

    public static int[] AUDIO_SAMPLING_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350, -1, -1, -1,
    };

    public AACStream() {
        super();
        mOutputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
        mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
    }

    @Override
    public String getSessionDescription() {
        int index = 0;
        while (index < 12 && AUDIO_SAMPLING_RATES[index] != mQuality.samplingRate) index++;
        // AudioSpecificConfig: object type 2 (AAC LC), sampling index, 1 channel
        int config = (2 << 11) | (index << 7) | (1 << 3);
        return "m=audio " + mRtpPort + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 mpeg4-generic/" + mQuality.samplingRate + "\r\n"
                + "a=fmtp:96 streamtype=5; profile-level-id=15; mode=AAC-hbr; config=" + Integer.toHexString(config)
                + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\n";
    }
}
