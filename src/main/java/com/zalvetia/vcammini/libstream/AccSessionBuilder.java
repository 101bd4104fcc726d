/*
 * Builds audio-only streaming sessions from one shared builder instance. getAccInstance creates
 * that instance on first use. buildAvcSession writes the caller's callback and context, plus fixed
 * AAC settings, into it. build then reads those fields and returns an AvcSession with a single
 * audio track on port 5004. Because the instance is shared, a setting left by one caller stays in
 * place for the next.
 */
package com.zalvetia.vcammini.libstream;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvetia.vcammini.activity.Vars;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.audio.AudioStream;

/**
 * 用来只传输声音流，不包括视频
 */
public class AccSessionBuilder extends SessionBuilder {

	/**
	 * Private, so instances come only from getAccInstance.
	 */
	private AccSessionBuilder()	{}

	private static AccSessionBuilder accInstance = null;

	/**
	 * The unsynchronized null test skips the lock once the instance exists. The second test inside
	 * the lock stops two threads that both saw null from each creating one.
	 */
	public static final AccSessionBuilder getAccInstance(){
		if(accInstance == null) {
			synchronized (AccSessionBuilder.class) {
				if(accInstance == null) {
					accInstance = new AccSessionBuilder();
				}
			}
		}
		return accInstance;
	}

    public AvcSession buildAvcSession(Session.Callback callback, Context appContext) {

        AccSessionBuilder builder = (AccSessionBuilder) AccSessionBuilder.getAccInstance()
                .setCallback(callback)
                .setContext(appContext)
                .setAudioEncoder(SessionBuilder.AUDIO_AAC)
                .setAudioQuality(new AudioQuality(Vars.AUDIO_HZ, Vars.AUDIO_BIT_RATE));

        return builder.build();

    }

    private static final boolean ENABLE_AD = true;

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
            if(ENABLE_AD) {
                // ENABLE_AD is a constant true, so the AAC stream always gets streaming method 1.
                aacStream.setStreamingMethod((byte) 1);
            }
            if (mContext != null) aacStream.setPreferences( PreferenceManager.getDefaultSharedPreferences(mContext) );
            session.addAudioTrack(aacStream);
            break;
        case AUDIO_AMRNB:
            session.addAudioTrack(new FileAMRNBStream());
            break;
        }
        
        // configure audio stream parameters
        if (session.getAudioTrack()!=null) {
            // The track is null when mAudioEncoder matched neither case, and then quality and port
            // setup are skipped.
            AudioStream audioTrack = session.getAudioTrack();
            audioTrack.setAudioQuality(mAudioQuality);
            audioTrack.setDestinationPorts(5004);
        }

        return session;

    }

}
