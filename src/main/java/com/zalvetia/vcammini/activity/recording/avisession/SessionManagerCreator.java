/*
 * Builds a fresh AvcSessionManager on every call, tied to the given recording activity, preview
 * surface and display bars, and returns it as an ISessionManager.
 */
package com.zalvetia.vcammini.activity.recording.avisession;

import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.recording.view.DisplayBarsView;
import com.zalvetia.vcammini.view.RecordSurfaceView;

public class SessionManagerCreator {

    private static ISessionManager instance;

    public static ISessionManager createSessionManager(RecordActivity act, RecordSurfaceView surfaceView, DisplayBarsView displayBarsView) {
        return new AvcSessionManager(act, surfaceView, displayBarsView);
    }
}
