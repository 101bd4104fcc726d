/*
 * Stand-in for libstreaming's VideoStream (net.majorkernelpanic.streaming.video), written from this
 * project's callers (AvcSessionBuilder, AvcSession, FileH264Stream). Owns the camera while
 * streaming: start opens it (CameraInUseException when it can't be had), sets preview size,
 * orientation and torch, and shows the preview on the surface view; stop releases it. A camera
 * error fails the stream.
 */
package net.majorkernelpanic.streaming.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import net.majorkernelpanic.streaming.MediaStream;
import net.majorkernelpanic.streaming.gl.SurfaceView;

import java.io.IOException;

public abstract class VideoStream extends MediaStream {

    /** The camera could not be opened, usually because another client holds it. */
    public static class CameraInUseException extends RuntimeException {
        public CameraInUseException(Throwable cause) {
            super("Camera not available", cause);
        }
    }

    protected VideoQuality mQuality = new VideoQuality(640, 480, 25, 1000000);
    protected Camera mCamera;
    protected SurfaceView mSurfaceView;
    protected int mOrientation = 0;
    protected boolean mFlashEnabled = false;

    public void setVideoQuality(VideoQuality quality) {
        mQuality = quality;
    }

    public VideoQuality getVideoQuality() {
        return mQuality;
    }

    public void setSurfaceView(SurfaceView view) {
        mSurfaceView = view;
    }

    public void setPreviewOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setFlashState(boolean state) {
        mFlashEnabled = state;
    }

    protected void openCamera() throws IOException {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            throw new CameraInUseException(e);
        }
        if (mCamera == null) throw new CameraInUseException(null);
        mCamera.setErrorCallback((error, camera) -> fail(new RuntimeException("Camera error " + error)));
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(mQuality.resX, mQuality.resY);
        if (mFlashEnabled && parameters.getFlashMode() != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(mOrientation);
        if (mSurfaceView != null) mCamera.setPreviewDisplay(mSurfaceView.getHolder());
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
