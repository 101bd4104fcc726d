/*
 * Stand-in for libstreaming's SessionBuilder (net.majorkernelpanic.streaming.SessionBuilder),
 * written from this project's callers (libstream/AvcSessionBuilder, AccSessionBuilder). The fluent
 * setters store the choices in protected fields; the subclass's build() makes the Session from
 * them. An encoder left at 0 means no track of that kind.
 */
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

public abstract class SessionBuilder {

    public static final int VIDEO_H264 = 1;
    public static final int VIDEO_H263 = 2;
    public static final int AUDIO_AMRNB = 3;
    public static final int AUDIO_AAC = 5;

    protected Context mContext;
    protected int mAudioEncoder = 0;
    protected int mVideoEncoder = 0;
    protected AudioQuality mAudioQuality;
    protected VideoQuality mVideoQuality;
    protected Session.Callback mCallback;
    protected SurfaceView mSurfaceView;
    protected String mOrigin = "127.0.0.1";
    protected String mDestination;
    protected int mTimeToLive = 64;
    protected int mOrientation = 0;
    protected boolean mFlash = false;

    public SessionBuilder setCallback(Session.Callback callback) {
        mCallback = callback;
        return this;
    }

    public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    public SessionBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        mAudioEncoder = encoder;
        return this;
    }

    public SessionBuilder setAudioQuality(AudioQuality quality) {
        mAudioQuality = quality;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        mVideoEncoder = encoder;
        return this;
    }

    public SessionBuilder setVideoQuality(VideoQuality quality) {
        mVideoQuality = quality;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Abstract in this stub, so each subclass must make the Session from the stored fields itself;
     * libstreaming's SessionBuilder is a concrete singleton whose build() creates the audio and
     * video streams from the chosen encoders.
     */
    public abstract Session build();
}
