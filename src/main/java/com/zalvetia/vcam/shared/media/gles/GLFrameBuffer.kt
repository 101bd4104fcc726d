/*
 * An off-screen render target: a framebuffer with an RGBA texture (texture) as its colour
 * attachment and a depth renderbuffer, all of width x height. Build it on the GL thread. The
 * texture can be sampled from a context that shares with that one.
 */
package com.zalvetia.vcam.shared.media.gles

import android.opengl.GLES20

class GLFrameBuffer(val width: Int, val height: Int) {
    val texture: Int
    private var frameBuffer: Int
    private var depthBuffer: Int

    init {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        GLES20.glGenRenderbuffers(1, ids, 0)
        depthBuffer = ids[0]
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer)
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0)

        GLES20.glGenFramebuffers(1, ids, 0)
        frameBuffer = ids[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, texture, 0)
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
            GLES20.GL_RENDERBUFFER, depthBuffer)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    fun sizeCheck(w: Int, h: Int): Boolean = w == width && h == height

    /**
     * Draws go into this buffer until unbind.
     */
    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Deletes the GL objects. On a thread without a current GL context the calls do nothing, and
     * the objects go with their context. A second call does nothing.
     */
    fun release() {
        if (frameBuffer == 0) return
        GLES20.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
        GLES20.glDeleteRenderbuffers(1, intArrayOf(depthBuffer), 0)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        frameBuffer = 0
        depthBuffer = 0
    }
}
