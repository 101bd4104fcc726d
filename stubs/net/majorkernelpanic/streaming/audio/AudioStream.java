/*
 * Stand-in for libstreaming's AudioStream (net.majorkernelpanic.streaming.audio), written from this
 * project's callers (the session builders in vcammini/libstream). Records the microphone, mono,
 * with MediaRecorder in the output format and encoder its subclass sets, at the quality the
 * caller sets, and feeds the recording to the packetizer.
 */
package net.majorkernelpanic.streaming.audio;

import android.media.MediaRecorder;

import net.majorkernelpanic.streaming.MediaStream;

import java.io.IOException;

public abstract class AudioStream extends MediaStream {

    protected AudioQuality mQuality = new AudioQuality(8000, 32000);
    protected int mOutputFormat;
    protected int mAudioEncoder;

    public void setAudioQuality(AudioQuality quality) {
        mQuality = quality;
    }

    @Override
    protected void encodeWithMediaRecorder() throws IOException {
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(mOutputFormat);
        mMediaRecorder.setAudioEncoder(mAudioEncoder);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioSamplingRate(mQuality.samplingRate);
        mMediaRecorder.setAudioEncodingBitRate(mQuality.bitRate);
        startPacketizer(recordToPipe());
    }
}
