/*
 * Stand-in for libstreaming's Session (net.majorkernelpanic.streaming.Session), written from this
 * project's callers (libstream/AvcSession, the session builders and managers). A session holds an
 * audio and a video track and runs all their work on its own handler thread (mHandler): start
 * sets destination and TTL on the tracks, reports onSessionConfigured, starts audio then video
 * (onPreviewStarted after the video track) and reports onSessionStarted; stop stops the tracks
 * and reports onSessionStopped; release removes the tracks and ends the thread. A track that
 * fails to start stops the session with onSessionError: ERROR_CAMERA_ALREADY_IN_USE when the
 * camera can't be opened, ERROR_CONFIGURATION_NOT_SUPPORTED for any other failure; an error of a
 * running track is reported as ERROR_OTHER. The SDP is the subclass's (getSessionDescription). No
 * caller uses bit rates, so onBitrateUpdate is never reported.
 */
package net.majorkernelpanic.streaming;

import android.os.Handler;
import android.os.HandlerThread;

import net.majorkernelpanic.streaming.audio.AudioStream;
import net.majorkernelpanic.streaming.video.VideoStream;

import java.io.IOException;
import java.net.InetAddress;

public abstract class Session {

    public static final int STREAM_AUDIO = 0;
    public static final int STREAM_VIDEO = 1;

    public static final int ERROR_CAMERA_ALREADY_IN_USE = 0;
    public static final int ERROR_CONFIGURATION_NOT_SUPPORTED = 1;
    public static final int ERROR_OTHER = 6;

    public interface Callback {
        void onBitrateUpdate(long bitrate);

        /** reason: one of the ERROR_ codes; streamType: STREAM_AUDIO or STREAM_VIDEO. */
        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();
    }

    protected String mOrigin = "127.0.0.1";
    protected String mDestination;
    protected int mTimeToLive = 64;
    /** Session id and version of the SDP origin line. */
    protected long mTimestamp;
    protected AudioStream mAudioStream;
    protected VideoStream mVideoStream;
    protected Callback mCallback;
    protected Handler mHandler;

    public Session() {
        mTimestamp = System.currentTimeMillis();
        HandlerThread thread = new HandlerThread("net.majorkernelpanic.streaming.Session");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void setOrigin(String origin) {
        mOrigin = origin;
    }

    public void setDestination(String destination) {
        mDestination = destination;
    }

    public void setTimeToLive(int ttl) {
        mTimeToLive = ttl;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public AudioStream getAudioTrack() {
        return mAudioStream;
    }

    public VideoStream getVideoTrack() {
        return mVideoStream;
    }

    public void addAudioTrack(AudioStream track) {
        mAudioStream = track;
        track.addObserver((o, error) -> postError(ERROR_OTHER, STREAM_AUDIO, (Exception) error));
    }

    public void addVideoTrack(VideoStream track) {
        mVideoStream = track;
        track.addObserver((o, error) -> postError(ERROR_OTHER, STREAM_VIDEO, (Exception) error));
    }

    public void removeAudioTrack() {
        if (mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream.deleteObservers();
            mAudioStream = null;
        }
    }

    public void removeVideoTrack() {
        if (mVideoStream != null) {
            mVideoStream.stop();
            mVideoStream.deleteObservers();
            mVideoStream = null;
        }
    }

    /** The SDP of the session: origin, destination and one media description per track. */
    public abstract String getSessionDescription();

    public void start() {
        mHandler.post(this::syncStart);
    }

    public void stop() {
        mHandler.post(this::syncStop);
    }

    /** Removes both tracks, stopping them, and ends the session's thread. */
    public void release() {
        mHandler.post(() -> {
            removeAudioTrack();
            removeVideoTrack();
            mHandler.getLooper().quit();
        });
    }

    private void syncStart() {
        MediaStream[] streams = {mAudioStream, mVideoStream}; // indexed by stream type
        int type = STREAM_AUDIO;
        try {
            for (type = STREAM_AUDIO; type <= STREAM_VIDEO; type++) {
                if (streams[type] == null) continue;
                if (mDestination != null) streams[type].setDestinationAddress(InetAddress.getByName(mDestination));
                streams[type].setTimeToLive(mTimeToLive);
            }
            if (mCallback != null) mCallback.onSessionConfigured();
            for (type = STREAM_AUDIO; type <= STREAM_VIDEO; type++) {
                if (streams[type] == null) continue;
                streams[type].start();
                if (type == STREAM_VIDEO && mCallback != null) mCallback.onPreviewStarted();
            }
        } catch (VideoStream.CameraInUseException e) {
            syncStop();
            if (mCallback != null) mCallback.onSessionError(ERROR_CAMERA_ALREADY_IN_USE, type, e);
            return;
        } catch (IOException | RuntimeException e) {
            syncStop();
            if (mCallback != null) mCallback.onSessionError(ERROR_CONFIGURATION_NOT_SUPPORTED, type, e);
            return;
        }
        if (mCallback != null) mCallback.onSessionStarted();
    }

    private void syncStop() {
        if (mAudioStream != null) mAudioStream.stop();
        if (mVideoStream != null) mVideoStream.stop();
        if (mCallback != null) mCallback.onSessionStopped();
    }

    private void postError(int reason, int streamType, Exception e) {
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onSessionError(reason, streamType, e);
        });
    }
}
