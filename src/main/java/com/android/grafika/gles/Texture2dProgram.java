/*
 * One GL program that draws a texture onto a quad. The vertex stage takes an MVP matrix for the
 * positions and a texture matrix for the coordinates. ProgramType picks the sampler:
 * TEXTURE_2D samples a plain 2D texture (framebuffer textures), TEXTURE_EXT an external OES
 * texture (SurfaceTexture output), and TEXTURE_EXT_SAT a plain 2D texture with the colour
 * adjustments applied. The adjustment setters only store values, so any thread may call them;
 * draw() uploads them on the GL thread, and programs without those uniforms ignore them.
 */
package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT, TEXTURE_EXT_SAT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Works in YIQ: luminance is added to Y with 0.5 as no change, the I/Q chroma is rotated by
     * hue (radians) and scaled by saturation, and the result is multiplied per channel by the
     * RGB gains. With the stored defaults (hue 0.1, saturation 1.3, luminance 0.6, gains 1) the
     * picture gets +0.1 brightness, 30% more colour and a 0.1 rad hue turn.
     */
    private static final String FRAGMENT_SHADER_EXT_SAT =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float uSaturation;\n" +
            "uniform float uLuminance;\n" +
            "uniform float uHue;\n" +
            "uniform vec3 uRGB;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114)) + uLuminance - 0.5;\n" +
            "    vec2 iq = vec2(dot(c.rgb, vec3(0.596, -0.274, -0.322)),\n" +
            "                   dot(c.rgb, vec3(0.211, -0.523, 0.312)));\n" +
            "    float cs = cos(uHue);\n" +
            "    float sn = sin(uHue);\n" +
            "    iq = vec2(cs * iq.x - sn * iq.y, sn * iq.x + cs * iq.y) * uSaturation;\n" +
            "    vec3 rgb = vec3(y + 0.956 * iq.x + 0.621 * iq.y,\n" +
            "                    y - 0.272 * iq.x - 0.647 * iq.y,\n" +
            "                    y - 1.106 * iq.x + 1.703 * iq.y);\n" +
            "    gl_FragColor = vec4(clamp(rgb * uRGB, 0.0, 1.0), c.a);\n" +
            "}\n";

    private final int mTextureTarget;
    private int mProgramHandle;

    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;
    private final int muSaturationLoc;
    private final int muLuminanceLoc;
    private final int muHueLoc;
    private final int muRGBLoc;

    // No change until set: luminance 0.5 adds nothing.
    private float mSaturation = 1f;
    private float mLuminance = 0.5f;
    private float mHue = 0f;
    private final float[] mRGB = {1f, 1f, 1f};

    /**
     * Compiles the program, so the caller's EGL context must be current.
     */
    public Texture2dProgram(ProgramType programType) {
        String fragmentShader;
        switch (programType) {
            case TEXTURE_EXT:
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                fragmentShader = FRAGMENT_SHADER_EXT;
                break;
            case TEXTURE_EXT_SAT:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_EXT_SAT;
                break;
            default:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                fragmentShader = FRAGMENT_SHADER_2D;
                break;
        }
        mProgramHandle = createProgram(VERTEX_SHADER, fragmentShader);

        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        // -1 where the shader has no such uniform; glUniform* ignores location -1.
        muSaturationLoc = GLES20.glGetUniformLocation(mProgramHandle, "uSaturation");
        muLuminanceLoc = GLES20.glGetUniformLocation(mProgramHandle, "uLuminance");
        muHueLoc = GLES20.glGetUniformLocation(mProgramHandle, "uHue");
        muRGBLoc = GLES20.glGetUniformLocation(mProgramHandle, "uRGB");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Creates a texture of this program's target (external OES for TEXTURE_EXT), with linear
     * filtering and edges clamped.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(mTextureTarget, 0);
        return textures[0];
    }

    public synchronized void setSaturationAndLuminance(float saturation, float luminance, float hue) {
        mSaturation = saturation;
        mLuminance = luminance;
        mHue = hue;
    }

    public synchronized void adjustRGB(float red, float green, float blue) {
        mRGB[0] = red;
        mRGB[1] = green;
        mRGB[2] = blue;
    }

    /**
     * The size of the textures drawn. None of these programs samples neighbouring texels, so
     * the size is not needed.
     */
    public void setTexSize(int width, int height) {
    }

    /**
     * Draws a 4-vertex triangle strip (x,y pairs in vertexBuffer, s,t pairs in texBuffer) with
     * textureId. The texture is blended over what is there as premultiplied alpha, so a
     * transparent OSD canvas leaves the video under it visible; opaque textures just replace it.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, float[] texMatrix,
                     FloatBuffer texBuffer, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        synchronized (this) {
            GLES20.glUniform1f(muSaturationLoc, mSaturation);
            GLES20.glUniform1f(muLuminanceLoc, mLuminance);
            GLES20.glUniform1f(muHueLoc, mHue);
            GLES20.glUniform3f(muRGBLoc, mRGB[0], mRGB[1], mRGB[2]);
        }

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Compiles and links a program; throws RuntimeException with the GL log when that fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it was linked with.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}
