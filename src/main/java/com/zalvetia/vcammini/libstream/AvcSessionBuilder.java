/*
 * Builds audio-plus-video sessions from one shared builder instance. buildAvcSession writes the
 * caller's callback, preview surface, context and video quality into that instance, along with
 * fixed AAC and H.264 choices. build then reads those fields and creates an AvcSession with audio
 * on port 5004 and video on port 5006. Settings persist on the singleton between calls, so any
 * field that buildAvcSession does not set keeps whatever an earlier caller left.
 */
package com.zalvetia.vcammini.libstream;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.audio.AudioStream;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

/**
 *
 * @see net.majorkernelpanic.streaming.SessionBuilder
 */
public class AvcSessionBuilder extends SessionBuilder {

	private static final boolean ENABLE_AD = true;

	private static AvcSessionBuilder avcInstance = null;

	/**
	 * Creates the single shared instance on first use. The second null test inside the lock keeps
	 * two racing threads from both creating one.
	 */
	public static final AvcSessionBuilder getAvcInstance(){
		if(avcInstance == null) {
			synchronized (AvcSessionBuilder.class) {
				if(avcInstance == null) {
					avcInstance = new AvcSessionBuilder();
				}
			}
		}
		return avcInstance;
	}

    /* 获取应用目录 */
    protected String getAppDir(){
        PackageManager m = getContext().getPackageManager();
        String packName = getContext().getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(packName, 0);
            return p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }
        return null;
    }

    public AvcSession buildAvcSession(Session.Callback callback, SurfaceView surfaceView, Context appContext, VideoQuality videoQuality) {

        AvcSessionBuilder builder = (AvcSessionBuilder) AvcSessionBuilder.getAvcInstance()
                .setCallback(callback)
                .setSurfaceView(surfaceView)
                .setPreviewOrientation(0)
                .setContext(appContext)
                .setAudioEncoder(SessionBuilder.AUDIO_AAC)
                .setAudioQuality(new AudioQuality(Vars.AUDIO_HZ, Vars.AUDIO_BIT_RATE))
                .setVideoEncoder(SessionBuilder.VIDEO_H264)
                .setVideoQuality(videoQuality);

        return builder.build();

    }

    @Override
    public AvcSession build() {

        AvcSession session = new AvcSession();
        session.setOrigin(mOrigin);
        session.setDestination(mDestination);
        session.setTimeToLive(mTimeToLive);
        session.setCallback(mCallback);

        // Configures the AudioStream
        switch (mAudioEncoder) {
        case AUDIO_AAC:
            FileAACStream aacStream = new FileAACStream();
            
            // configure
            aacStream.setStreamingMethod((byte) 1);
            
            // AAC streams get streaming method 1 and H.264 streams get method 5. Preferences are
            // attached only when a context has been set.
            if (mContext != null) aacStream.setPreferences(PreferenceManager.getDefaultSharedPreferences(mContext));
            session.addAudioTrack(aacStream);
            break;
        case AUDIO_AMRNB:
            session.addAudioTrack(new FileAMRNBStream());
            break;
        }
        
        // Configures the VideoStream
        switch (mVideoEncoder) {
        case VIDEO_H264:
            FileH264Stream h264Stream = new FileH264Stream(mContext);
            h264Stream.setStreamingMethod((byte) 5);
            
            if (mContext != null) h264Stream.setPreferences(PreferenceManager.getDefaultSharedPreferences(mContext));
            session.addVideoTrack(h264Stream);
            // Registering the same stream as the camera source lets takePhoto reach the camera
            // that feeds the video track.
            session.setCameraSource(h264Stream);
            break;
        // H.263 adds no video track, so the video setup below is skipped and the session carries
        // audio only.
        case VIDEO_H263:
            break;
        }

        if (session.getVideoTrack()!=null) {
            // Quality, surface and orientation come from fields that buildAvcSession sets. The
            // flash state keeps whatever value was last stored on the singleton.
            VideoStream videoTrack = session.getVideoTrack();
            videoTrack.setFlashState(mFlash);
            videoTrack.setVideoQuality(mVideoQuality);
            videoTrack.setSurfaceView(mSurfaceView);
            videoTrack.setPreviewOrientation(mOrientation);
            videoTrack.setDestinationPorts(5006);
        }

        // configure audio stream parameters
        if (session.getAudioTrack()!=null) {
            AudioStream audioTrack = session.getAudioTrack();
            audioTrack.setAudioQuality(mAudioQuality);
            audioTrack.setDestinationPorts(5004);
        }

        return session;

    }

}
