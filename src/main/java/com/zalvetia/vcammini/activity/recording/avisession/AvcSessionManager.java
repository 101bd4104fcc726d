/*
 * Owns the streaming session for the recording screen. It picks a video quality from the camera
 * chip's SD or HD and NTSC or PAL report, builds the session on the preview surface and starts it.
 * Setup finishes in the callback once the session starts: it posts the mode to the surface,
 * applies the saved backlight, hands the chip to the display bars, stores the session description
 * and only then marks the session ready. Every create path destroys the old session first, so at
 * most one exists. Public methods are synchronized; of the callbacks only onSessionStarted takes
 * that lock, and only around its session checks.
 */
package com.zalvetia.vcammini.activity.recording.avisession;

import android.hardware.Camera;
import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.recording.view.DisplayBarsView;
import com.zalvetia.vcammini.devumspsdk.UmSpsServer;
import com.zalvetia.vcammini.libstream.AvcSession;
import com.zalvetia.vcammini.libstream.AvcSessionBuilder;
import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;
import com.zalvetia.vcammini.view.RecordSurfaceView;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.video.VideoQuality;

class AvcSessionManager implements ISessionManager {

    private static final boolean DEBUG = false;
    private static final String TAG = "[AvcSessionManager] ";
    private final MachineState machineState = MachineState.getInstance();
    private AvcSession avcSession;
    private RecordActivity act;
    private RecordSurfaceView surface;
    private DisplayBarsView displayBarsView;
    private boolean avcSessionReady = false;
    /**
     * Mode from the latest createSession(mode) call; onSessionStarted posts it to the surface once
     * the session is running.
     */
    private Vars.CAMERA_MODE sessionMode = Vars.CAMERA_MODE.NONE;

    AvcSessionManager(RecordActivity act, RecordSurfaceView surface, DisplayBarsView displayBarsView) {
        this.act = act;
        this.surface = surface;
        this.displayBarsView = displayBarsView;
    }

    @Override
    public synchronized AvcSession getSession() {
        if (isAvcSessionReady())
            return avcSession;
        return null;
    }

    @Override
    public synchronized boolean isAvcSessionReady() {
        return avcSessionReady && avcSession.isReady();
    }

    /**
     * Opens the camera only for the length of the query and always releases it in finally. If
     * CameraChip gives no answer (null) or any RuntimeException occurs, NTSC is assumed.
     */
    private boolean isNtsc() throws CameraChip.CameraNotProvideException {
        Boolean ntsc = false;
        Camera theCameraLocalInstance = null;
        try {
            theCameraLocalInstance = Camera.open();
            CameraChip cc = CameraChip.getInstance();
            ntsc = cc.isNTSC();
            // if it is not given, assume NTSC.
            if (ntsc == null) {
                ntsc = true;
            }
        } catch (RuntimeException e) {
            Utils.e("Get exception:" + e.getMessage());
            ntsc = true;
        } finally {
            if (theCameraLocalInstance != null)
                theCameraLocalInstance.release();
        }
        return ntsc;
    }

    @Override
    public synchronized void createSession() {

        destroySession();
        machineState.getOsdState().removeOsdDriverData();
        // Retries until the chip queries finish without throwing. Each failure waits 8 s and then
        // 1 s, 9 s in all, while still holding the manager's lock, so every other synchronized
        // call waits that long too.
        while (true) {
            // SD is tested before HD, and the NTSC flag then picks between the two modes of that
            // class; for example, an HD chip reporting NTSC gives HD_NTSC.
            try {
                // create the session
                if (CameraChip.getInstance().isSD())
                {
                    if (CameraChip.getInstance().isNTSC())
                        createSession(Vars.CAMERA_MODE.SD_NTSC);
                    else
                        createSession(Vars.CAMERA_MODE.SD_PAL);
                } else if (CameraChip.getInstance().isHD()) {
                    if (CameraChip.getInstance().isNTSC())
                        createSession(Vars.CAMERA_MODE.HD_NTSC);
                    else
                        createSession(Vars.CAMERA_MODE.HD_PAL);
                } else {
                    // Neither SD nor HD: no session is built, the overlay is updated, and the loop
                    // still ends at the break below.
                    Log.d("NTSC", "no camera found!");
                    MachineState.getInstance().getOsdState().updateTextOverlayMode();
                    destroySession();
                }
                break;
            } catch (Exception e) {
                Utils.e(e);
                Utils.e("is ntsc failed. to sleep 8s");
                MachineState.getInstance().getOsdState().updateTextOverlayMode();
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException ignore) {
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    @Override
    public synchronized void createSession(final Vars.CAMERA_MODE sessionMode) {
        Log.d("NTSC", "createSession: " + sessionMode);

        this.sessionMode = sessionMode;
        machineState.getOsdState().updateTextOverlayMode();

        // Runs again even when the no-argument path has already destroyed the session; with no
        // session it only clears the ready flag.
        destroySession();

        VideoQuality vq;
        // SD_PAL, SD_NTSC and HD_NTSC map to their own qualities, and every other mode, NONE and
        // HD_PAL included, gets the HD PAL quality.
        if (sessionMode == Vars.CAMERA_MODE.SD_PAL)
            vq = AvcSession.mPalVideoQuality;
        else if (sessionMode == Vars.CAMERA_MODE.SD_NTSC)
            vq = AvcSession.mNtscVideoQuality;
        else if (sessionMode == Vars.CAMERA_MODE.HD_NTSC)
            vq = AvcSession.mHdNtscVideoQuality;
        else
            vq = AvcSession.mHdPalVideoQuality;

        TheAvcSessionCallback callback = new TheAvcSessionCallback();
        avcSession = AvcSessionBuilder.getAvcInstance().buildAvcSession(callback, surface, act.getApplicationContext(), vq);
        callback.owner = avcSession;
        avcSession.start();
    }

    @Override
    public synchronized void destroySession() {
        // The ready flag drops before anything else, so no caller is handed a session being torn
        // down. The field is nulled before the UmSpsServer stop and vanish, which makes a late
        // onSessionStarted from the old session return early.
        avcSessionReady = false;
        if (avcSession != null) {
            final AvcSession local = avcSession;
            avcSession = null;
            UmSpsServer.stop();

            local.vanish();
        }
    }

    class TheAvcSessionCallback implements Session.Callback {

        private volatile AvcSession owner;

        @Override
        public void onSessionError(int reason, int streamType, Exception e) {

            // A camera in use marks a camera failure in MachineState, and ERROR_OTHER and unknown
            // codes are logged. An unsupported configuration only refreshes the overlay, on the UI
            // thread and only while a session is still held.
            switch (reason) {
                case Session.ERROR_CAMERA_ALREADY_IN_USE:
                    Utils.e("Session.ERROR_CAMERA_ALREADY_IN_USE");
                    machineState.touchCameraFail();
                    break;
                case Session.ERROR_OTHER:
                    Utils.e("Session.ERROR_OTHER");
                    Utils.e(e);
                    recreate();
                    break;
                case Session.ERROR_CONFIGURATION_NOT_SUPPORTED: {
                    // the session create fail triggers the action.
                    if (avcSession != null) {
                        // on the UI thread, update text overlay to change resolution.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                machineState.getOsdState().updateTextOverlayMode();
                            }
                        });
                    }
                    break;
                }
                default:
                    Utils.e("ERROR DEFAULT");
                    Utils.e(e);
                    recreate();
                    break;
            }
        }

        private void recreate() {
            try {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (Exception e) {
                Utils.e(e);
            }
        }

        @Override
        public void onPreviewStarted() {
        }

        @Override
        public void onSessionConfigured() {
        }

        @Override
        public void onSessionStarted() {
            // A start reported after destroySession finds no session and changes nothing.
            final AvcSession started;
            final Vars.CAMERA_MODE mode;
            synchronized (AvcSessionManager.this) {
                if (avcSession == null || avcSession != owner) {
                    return;
                }
                started = avcSession;
                mode = sessionMode;
            }
            try {
                if (started != null) {
                    // setModel is posted to the surface's thread rather than called from the
                    // callback thread.
                    surface.post(() -> surface.setModel(mode));
                }

                // set the sdp and enable show icon
                started.getUsingCamera();
                CameraChip cameraChip = CameraChip.getInstance();
                // Reapplies the saved backlight level and gives the display bars the chip, which
                // lets their camera-backed bars (contrast, sharpness) take effect.
                Utils.changeDevicePowerLevel(act, machineState.getScreenBacklight());
                displayBarsView.setCameraChip(cameraChip);
            } catch (Exception e) {
                // Failures in this block are only logged, so the session is still marked ready
                // below.
                Utils.e(e);
            }


            // set the session ready in handler, video is started.
            synchronized (AvcSessionManager.this) {
                if (avcSession != null && avcSession == started) {
                    // The description is stored before the flag is set, so anyone who sees the session
                    // ready also finds its description in MachineState.
                    machineState.setSdpString(avcSession.getSessionDescription());
                    avcSessionReady = true;
                }
            }
        }

        @Override
        public void onSessionStopped() {
        }

        @Override
        public void onBitrateUpdate(long bitrate) {
        }

    }
}
