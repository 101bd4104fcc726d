/*
 * Contract for one session holder: create it from the detected camera or a given mode, destroy it,
 * and return it only when ready.
 */
package com.zalvetia.vcammini.activity.recording.avisession;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.libstream.AvcSession;

public interface ISessionManager {
    AvcSession getSession();

    void createSession();

    void createSession(final Vars.CAMERA_MODE cameraMode);

    void destroySession();

    boolean isAvcSessionReady();
}
