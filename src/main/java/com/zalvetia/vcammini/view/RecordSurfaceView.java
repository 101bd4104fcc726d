/*
 * Sizes a video surface to keep the aspect ratio of the chosen camera mode, and enlarges it for
 * zoom. setModel computes a base size from the screen and the mode and writes it into the
 * FrameLayout params. The zoom methods cycle through levels 1 to 3, multiply that base size by the
 * level, and then notify an optional callback. The screen size is read once, when the class loads.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.PlatformDeptsGetter;

import net.majorkernelpanic.streaming.gl.SurfaceView;

public class RecordSurfaceView extends SurfaceView {
    
    /**
     * Scale applied only at zoom level 1; a value of 1 leaves the base size unchanged.
     */
    private static double MARGIN = 1;
    private int mZoomLevel = 1;
    
    private int mSurfaceWidth, mSurfaceHeight;
    private static PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();
    /**
     * Static, so these hold the screen size read when the class loaded and are not updated
     * afterwards.
     */
    static int m_screen_height = PlatformDeptsGetter.getPlatformDepts().get_screen_height();
    static int m_screen_width = PlatformDeptsGetter.getPlatformDepts().get_screen_width();

    private ZoomChangedCallback mCallback;
    
    public RecordSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setModel(Vars.CAMERA_MODE model) {
        // The cast requires the view to sit in a FrameLayout that has already given it layout
        // params.
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)getLayoutParams();
        Log.d("NTSC", "Set mode: "+model);
        if (model == Vars.CAMERA_MODE.SD_NTSC) {
            mSurfaceHeight = m_screen_height;
            // NTSC fits the screen height and scales the width by the same ratio; the * 1.0 makes
            // the division floating point, so a screen height of 1000 over a source height of 400
            // gives 2.5, not 2.
            mSurfaceWidth = (int)(Vars.NTSC_WIDTH * (m_screen_height / (Vars.NTSC_HEIGHT * 1.0)));
        } else if (model == Vars.CAMERA_MODE.SD_PAL) {
            // PAL, and every other mode in the else branch, fit the screen width instead and
            // derive the height.
            mSurfaceWidth = m_screen_width;
            mSurfaceHeight = (int)(Vars.PAL_HEIGHT * (m_screen_width / (Vars.PAL_WIDTH * 1.0)));
        } else {
            mSurfaceWidth = m_screen_width;
            mSurfaceHeight = (int)(Vars.HD_HEIGHT * (m_screen_width / (Vars.getHdWidth() * 1.0)));
        }
        fp.width = mSurfaceWidth ;
        fp.height = mSurfaceHeight ;
        fp.gravity = Gravity.CENTER;
        Log.d("NTSC", "Set mode: "+model+" "+mSurfaceWidth+"x"+mSurfaceHeight);
        setLayoutParams(fp);
    }
    
    public void setZoomChangedCallback(ZoomChangedCallback callback) {
        mCallback = callback;
    }
    
    public void resetZoom() {
        setZoomLevel(1);
    }
    
    public void nextZoomLevel() {
        // Cycles 1, 2, 3, then back to 1.
        if (getZeemLevel() == 3)
            setZoomLevel(1);
        else setZoomLevel(getZeemLevel() + 1);
    }
    
    public int getZeemLevel() {
        return mZoomLevel;
    }
    
    public boolean zoomed() {
        return mZoomLevel > 1;
    }
    
    /**
     * Sizes come from the base size set by setModel, so before setModel runs they are 0 and every
     * zoom level gives a 0x0 surface.
     */
    private void setZoomLevel(int level) {
        mZoomLevel = level;
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)getLayoutParams();
        fp.width = mSurfaceWidth * mZoomLevel;
        fp.height = mSurfaceHeight * mZoomLevel;
        if (level == 1) {
            fp.width *= MARGIN;
            fp.height *= MARGIN;
        }
        setLayoutParams(fp);
        // The callback fires on every level change, including a reset when the level is already 1.
        if (mCallback != null)
            mCallback.zoomChanged(this);
    }
    
    public static interface ZoomChangedCallback {
        public void zoomChanged(RecordSurfaceView that);
    }
}
