/*
 * Draws a full-frame textured rectangle with adjustable colour, frame size, horizontal stretch and
 * rotation, building on FullFrameRect. setSize and setWidthScale write a scale straight into mMVP.
 * setRotation only raises mNeedCalculateMVP, and getMVP rebuilds the matrix lazily from the size
 * ratio and rotation whenever that flag is set. The setters and getMVP are synchronized so that a
 * render thread sees a consistent matrix. drawFrameWithMvp passes the current mMVP array to
 * drawFrame.
 */
package com.zalvetia.vcam.shared.media.gles;

import android.opengl.Matrix;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

public class FullFrameManipRect extends FullFrameRect {

    private Texture2dProgram mProgram;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mRotationDegree;
    private float[] mMVP = new float[16];
    private float mSizeRatio;

    private boolean mNeedCalculateMVP;

    public FullFrameManipRect(Texture2dProgram program) {
        super(program);
        mProgram = program;
        Matrix.setIdentityM(mMVP, 0);
        // Negative scales mean no scaling, so this starts at a 1x1 frame with ratio 1 and an
        // identity matrix.
        setSize(1, 1, -1, -1);
        setRotation(0);
    }

    public void config(float saturation, float luminance, float hue, float red, float green, float blue) {
        mProgram.setSaturationAndLuminance(saturation, luminance, hue);
        mProgram.adjustRGB(red, green, blue);
    }

    synchronized public void setWidthScale(float widthScale) {
        mNeedCalculateMVP = true;
        Matrix.setIdentityM(mMVP, 0);
        if (widthScale > 0) Matrix.scaleM(mMVP, 0, 1 / widthScale, 1f, 1f);
    }

    synchronized public void setSize(int width, int height, float widthScale, float heightScale) {
        // A zero dimension returns early and keeps the previous size, which also avoids dividing
        // by zero in the ratio.
        if (width == 0 || height == 0) return;

        if (widthScale > 0) {
            // For example, width 1920 with widthScale 0.5 becomes 960, giving a ratio of 960/1080.
            width = Math.round(width * widthScale);
        }

        mFrameWidth = width;
        mFrameHeight = height;
        mSizeRatio = (float) mFrameWidth / mFrameHeight;
        getProgram().setTexSize(width, height);

        mNeedCalculateMVP = true;
        Matrix.setIdentityM(mMVP, 0);
        // yScale is applied only when widthScale is positive. For example, widthScale 0.5 and
        // heightScale 2 scale x by 2 and y by 0.5.
        float xScale = widthScale > 0 ? 1 / widthScale : 1;
        float yScale = heightScale > 0 ? 1 / heightScale : 1;

        if (widthScale > 0) Matrix.scaleM(mMVP, 0, xScale, yScale, 1f);
    }

    synchronized public void setRotation(int degree) {
        // The remainder keeps its sign, so 450 becomes 90 while -90 stays -90.
        mRotationDegree = degree % 360;
        mNeedCalculateMVP = true;
    }

    synchronized private float[] getMVP() {
        if (mNeedCalculateMVP) {
            mNeedCalculateMVP = false;

            Matrix.setIdentityM(mMVP, 0);
            // The matrix scales y by the aspect ratio, rotates, then undoes the scaling, so a
            // rotated non-square frame keeps its proportions. The clone is needed because
            // multiplyMM gives undefined results when the result overlaps an input.
            Matrix.scaleM(mMVP, 0, 1, mSizeRatio, 1);
            float[] mRotationMatrix = new float[16];
            Matrix.setRotateM(mRotationMatrix, 0, mRotationDegree, 0, 0, -1);
            float[] mTempMatrix = this.mMVP.clone();
            Matrix.multiplyMM(mMVP, 0, mTempMatrix, 0, mRotationMatrix, 0);
            Matrix.scaleM(mMVP, 0, 1, 1f / mSizeRatio, 1);
        }

        return mMVP;
    }



    public void drawFrameWithMvp( int textureId, float[] texMatrix) {
        drawFrame(textureId, texMatrix, mMVP);
    }

}
