/*
 * Draws a texture over the whole viewport with a Texture2dProgram: a quad from -1 to 1 with
 * texture coordinates 0 to 1. drawFrame takes the texture matrix (for example a SurfaceTexture's
 * transform) and the MVP matrix. setScale zooms about the centre of the texture.
 */
package com.android.grafika.gles;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {
    private static final float[] QUAD = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };
    private static final float[] QUAD_TEX = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    private final FloatBuffer mVertexBuffer = toBuffer(QUAD);
    private final FloatBuffer mTexBuffer = toBuffer(QUAD_TEX);
    private Texture2dProgram mProgram;

    /**
     * The share of the texture shown, about its centre: 1 shows it all, 0.4 the middle 40%.
     * Set from the UI thread, read on the GL thread.
     */
    private volatile float mScale = 1f;
    private final float[] mZoom = new float[16];
    private final float[] mZoomedTexMatrix = new float[16];

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /**
     * doEglCleanup deletes the program; pass false when its EGL context is gone or not current.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void drawFrame(int textureId, float[] texMatrix, float[] mvpMatrix) {
        float scale = mScale;
        if (scale != 1f) {
            // Texture coordinates are scaled about (0.5, 0.5) before the texture matrix applies.
            Matrix.setIdentityM(mZoom, 0);
            Matrix.translateM(mZoom, 0, 0.5f, 0.5f, 0f);
            Matrix.scaleM(mZoom, 0, scale, scale, 1f);
            Matrix.translateM(mZoom, 0, -0.5f, -0.5f, 0f);
            Matrix.multiplyMM(mZoomedTexMatrix, 0, texMatrix, 0, mZoom, 0);
            texMatrix = mZoomedTexMatrix;
        }
        mProgram.draw(mvpMatrix, mVertexBuffer, texMatrix, mTexBuffer, textureId);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
