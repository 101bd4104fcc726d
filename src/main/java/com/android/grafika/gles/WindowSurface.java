/*
 * An EGL window surface over an android.view.Surface (here a MediaCodec input surface), drawn
 * with an EglCore's context. release() also releases the Surface when the constructor was asked
 * to; releaseEglSurface() and recreate() move the same Surface to another EglCore.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {
    private EglCore mEglCore;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEglSurface);
    }

    /**
     * Posts the frame drawn since the last swap to the Surface's consumer.
     */
    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEglSurface);
    }

    public int getWidth() {
        return mEglCore.querySurface(mEglSurface, EGL14.EGL_WIDTH);
    }

    /**
     * Destroys only the EGL surface; the Surface is kept for recreate().
     */
    public void releaseEglSurface() {
        if (mEglSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void release() {
        releaseEglSurface();
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }

    /**
     * Builds a new EGL surface for the kept Surface on newEglCore, after releaseEglSurface().
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new IllegalStateException("the Surface was already released");
        }
        mEglCore = newEglCore;
        mEglSurface = newEglCore.createWindowSurface(mSurface);
    }
}
