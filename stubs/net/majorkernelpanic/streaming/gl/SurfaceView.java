/*
 * Stand-in for libstreaming's gl.SurfaceView (net.majorkernelpanic.streaming.gl), written from this
 * project's callers (vcammini/view/RecordSurfaceView, the session builders): the view a video
 * stream shows the camera preview on, through its holder.
 */
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
