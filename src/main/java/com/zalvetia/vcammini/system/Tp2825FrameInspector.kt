/*
 * Watches rendered frames for the TP2825 split image. On the frames the inspection schedule picks,
 * the framebuffer texture is drawn through the luma shader into a 40x90 RGBA target and read back
 * as a 160x90 luma thumbnail, which the frame detector scores. Each result opens a burst when
 * suspicious, asks for a timing capture, and feeds the recovery policy, whose restart request is
 * passed on with the epoch of the running generation. Frames of a renderer other than the bound
 * one, or arriving while stopped, are ignored; GL failures back off through the GPU lifecycle.
 */
package com.zalvetia.vcammini.system

import android.opengl.GLES20
import com.android.grafika.gles.FragmentShaders
import com.android.grafika.gles.Texture2dProgram
import com.zalvetia.vcam.shared.media.gles.GLFrameBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Tp2825FrameInspector(
    private val log: (String) -> Unit,
    private val onSplitImage: (Int) -> Unit,
    private val captureTiming: (Boolean) -> Unit
) {
    private val schedule = Tp2825InspectionSchedule()
    private val policy = Tp2825FrameRecoveryPolicy()
    private val gpu = Tp2825GpuLifecycle()
    private var running = false
    private var epoch = 0
    private var hintAt = -1L

    private fun nowMs() = System.nanoTime() / 1_000_000L

    /**
     * GL objects of the current context, touched on the GL thread only. A new context or close
     * drops them, since they die with their context; the next inspected frame builds them again.
     */
    @Volatile
    private var target: GlTarget? = null
    private val pixels = ByteBuffer.allocateDirect(Tp2825FrameDetector.WIDTH * Tp2825FrameDetector.HEIGHT)
        .order(ByteOrder.nativeOrder())
    private val luma = ByteArray(Tp2825FrameDetector.WIDTH * Tp2825FrameDetector.HEIGHT)

    fun bindRenderer(owner: Any) = gpu.bind(owner)

    fun onGlContextCreated(owner: Any) {
        if (gpu.contextCreated(owner)) target = null
    }

    /**
     * Starts a generation: a new epoch, a fresh schedule and fresh evidence. Attempts and their
     * backoff carry over, so repeated restarts keep slowing down.
     */
    @Synchronized
    fun start() {
        epoch++
        running = true
        schedule.reset()
        policy.resetHistory()
    }

    @Synchronized
    fun stop() {
        running = false
    }

    @Synchronized
    fun isCurrent(epoch: Int): Boolean = running && epoch == this.epoch

    /**
     * A PARTIAL lock report inspects every 3rd frame for a while and, within the same window, lets
     * one suspicious frame confirm a split image.
     */
    @Synchronized
    fun onHardwareHint() {
        hintAt = nowMs()
        schedule.onHardwareHint(hintAt)
    }

    @Synchronized
    fun health(): String {
        val now = nowMs()
        return "inspection_running=$running inspection_epoch=$epoch ${schedule.diagnostics(now)} " +
            "${policy.diagnostics(now)} ${gpu.diagnostics(now)}"
    }

    fun close() {
        stop()
        target = null
    }

    /**
     * Called on the GL thread right after the frame was rendered into the framebuffer texture.
     * The readback runs outside the lock; its result counts only if the generation is unchanged.
     */
    fun onRenderedFrame(texture: Int, timestamp: Long, owner: Any) {
        val now = nowMs()
        val frameEpoch = synchronized(this) {
            if (!running || !gpu.owns(owner) || !schedule.onFrame(now) || !gpu.canAttempt(now)) return
            epoch
        }
        if (!readLuma(texture, now)) return
        val result = Tp2825FrameDetector.inspect(luma)
        val restart: Boolean
        val recovered: Boolean
        val diagnostics: String
        synchronized(this) {
            if (!isCurrent(frameEpoch)) return
            schedule.onResult(result.suspicious, now)
            val awaiting = policy.awaitingHealthy
            restart = policy.observe(result.suspicious, now, isRecentTp2825HardwareHint(now, hintAt, HINT_WINDOW_MS))
            recovered = awaiting && !policy.awaitingHealthy
            diagnostics = policy.diagnostics(now)
        }
        captureTiming(result.suspicious)
        val verdict = when {
            restart -> "split_image_confirmed"
            result.suspicious -> "suspicious"
            recovered -> "healthy_after_restart"
            else -> null
        }
        if (verdict != null) {
            log("Frame inspection $verdict bands=${result.bands} ratio=${"%.2f".format(result.ratio)} " +
                "camera_ts=$timestamp epoch=$frameEpoch $diagnostics")
        }
        if (restart) onSplitImage(frameEpoch)
    }

    /**
     * Each output fragment packs four horizontally adjacent luma samples, so the 40x90 RGBA
     * readback is the 160x90 thumbnail row by row.
     */
    private fun readLuma(texture: Int, now: Long): Boolean {
        try {
            val gl = target ?: GlTarget().also { target = it }
            gl.output.bind()
            GLES20.glViewport(0, 0, OUTPUT_WIDTH, Tp2825FrameDetector.HEIGHT)
            GLES20.glUseProgram(gl.program)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(gl.sampler, 0)
            GLES20.glUniform2f(gl.texelSize, 1f / Tp2825FrameDetector.WIDTH, 1f / Tp2825FrameDetector.HEIGHT)
            GLES20.glEnableVertexAttribArray(gl.position)
            GLES20.glVertexAttribPointer(gl.position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
            GLES20.glEnableVertexAttribArray(gl.coord)
            GLES20.glVertexAttribPointer(gl.coord, 2, GLES20.GL_FLOAT, false, 0, QUAD_COORDS)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            pixels.clear()
            GLES20.glReadPixels(0, 0, OUTPUT_WIDTH, Tp2825FrameDetector.HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            GLES20.glDisableVertexAttribArray(gl.position)
            GLES20.glDisableVertexAttribArray(gl.coord)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glUseProgram(0)
            gl.output.unbind()
            val error = GLES20.glGetError()
            check(error == GLES20.GL_NO_ERROR) { "GL error 0x" + Integer.toHexString(error) }
            pixels.get(luma)
            if (gpu.succeeded()) log("Frame inspection GPU readback recovered")
            return true
        } catch (e: RuntimeException) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            log("Frame inspection GPU readback failed: ${e.message}; retry in ${gpu.failed(now)} ms")
            return false
        }
    }

    private class GlTarget {
        val program = Texture2dProgram.createProgram(VERTEX_SHADER, FragmentShaders.FRAGMENT_SHADER_YUV_Y)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        val sampler = GLES20.glGetUniformLocation(program, "sTexture")
        val texelSize = GLES20.glGetUniformLocation(program, "texelSize")
        val output = GLFrameBuffer(OUTPUT_WIDTH, Tp2825FrameDetector.HEIGHT)
    }

    private companion object {
        /** Four luma samples per RGBA fragment. */
        const val OUTPUT_WIDTH = Tp2825FrameDetector.WIDTH / 4
        /** The same length as the schedule's hint burst. */
        const val HINT_WINDOW_MS = 4_000L

        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord;
            }
        """

        val QUAD: FloatBuffer = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val QUAD_COORDS: FloatBuffer = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        fun floats(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
