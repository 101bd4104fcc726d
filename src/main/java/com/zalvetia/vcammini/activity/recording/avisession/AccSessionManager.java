/*
 * Keeps at most one AvcSession, built by AccSessionBuilder from a Context, and tracks whether that
 * session is ready to hand out. createSession always destroys the previous session before it
 * builds and starts a new one. Readiness only turns on later, when the session's callback reports
 * that it has started. The mode argument is only logged, and the no-argument form passes HD_PAL.
 * Public methods lock the manager, while the callback writes the ready flag without that lock.
 */
package com.zalvetia.vcammini.activity.recording.avisession;

import android.content.Context;
import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.libstream.AccSessionBuilder;
import com.zalvetia.vcammini.libstream.AvcSession;

import net.majorkernelpanic.streaming.Session;

public class AccSessionManager implements ISessionManager {

    private static final boolean DEBUG = false;
    private static final String TAG = "AccSessionManager";
    private AvcSession avcSession;
    /**
     * Set only by onSessionStarted and cleared first by destroySession, so it stays false from
     * creation until the session reports that it started.
     */
    private boolean avcSessionReady = false;
    private Context ctx;

    public AccSessionManager(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public synchronized AvcSession getSession() {
        if (isAvcSessionReady())
            return avcSession;
        return null;
    }

    @Override
    public synchronized boolean isAvcSessionReady() {
        // The flag is checked first, so the short-circuit keeps avcSession.isReady() from running
        // while the flag is false, as after destroySession.
        return avcSessionReady && avcSession.isReady();
    }

    @Override
    public synchronized void createSession() {
        createSession(Vars.CAMERA_MODE.HD_PAL);
    }

    @Override
    public synchronized void createSession(Vars.CAMERA_MODE sessionMode) {
        Log.d("NTSC", "createSession: " + sessionMode);
        destroySession();
        avcSession = AccSessionBuilder.getAccInstance().buildAvcSession(new TheAvcSessionCallback(), ctx);
        avcSession.start();
    }

    @Override
    public synchronized void destroySession() {
        avcSessionReady = false;
        if (avcSession != null) {
            final AvcSession local = avcSession;
            // Clearing the field before vanish means getSession and the callback see no session
            // while it is being torn down.
            avcSession = null;
            local.vanish();
        }
    }

    class TheAvcSessionCallback implements Session.Callback {

        @Override
        public void onSessionError(final int reason, final int streamType, final Exception e) {

            // Reason codes are only logged; a camera in use is ignored, and the session is neither destroyed nor
            // rebuilt here.
            switch (reason) {
                case Session.ERROR_CAMERA_ALREADY_IN_USE:
                    break;
                case Session.ERROR_CONFIGURATION_NOT_SUPPORTED:
                    Log.e(TAG, "Acc session configure not support error", e);
                    break;
                case Session.ERROR_OTHER:
                    Log.e(TAG, "Acc session other error", e);
                    break;
                default:
                    Log.e(TAG, "Acc session default error", e);
                    break;
            }
        }

        @Override
        public void onPreviewStarted() {
            Log.d(TAG, "acc session started.");
        }

        @Override
        public void onSessionConfigured() {
            Log.d(TAG, "acc session configured.");
        }

        @Override
        public void onSessionStarted() {
            Log.d(TAG, "acc session started.");
            // Ready only if a session still exists, so a start reported after destroySession has
            // nulled the field leaves the flag false.
            avcSessionReady = avcSession != null;
        }

        @Override
        public void onSessionStopped() {
            Log.d(TAG, "acc session stopped.");
        }

        @Override
        public void onBitrateUpdate(long bitrate) {
        }

    }
}
