/*
 * Encodes GL textures to compressed video on this handler's looper thread, driven by START,
 * FRAME_ARRIVAL and STOP messages. START builds the encoder, an EGL context shared with the
 * caller's context, and a window surface over the encoder's input. Each FRAME_ARRIVAL then drains
 * pending output and redraws the given texture onto that surface. Encoded buffers go to
 * encodedDataOutput together with the SPS, the PPS and the timestamp. All encoder state is set
 * together in start and cleared together in close, and a non-null encoderCore marks a running
 * encoder.
 */
package com.zalvetia.vcam.shared.media.gles

import android.opengl.EGLContext
import android.opengl.GLES20
import android.os.Looper
import android.os.Message
import com.android.grafika.VideoEncoderCore
import com.android.grafika.gles.EglCore
import com.android.grafika.gles.Texture2dProgram
import com.android.grafika.gles.WindowSurface
import com.zalvetia.vcam.shared.Utils
import com.zalvetia.vcam.shared.domain.Model
import com.zalvetia.vcam.shared.media.FpsCalculator
import kotlin.math.roundToInt

class TextureEncoder(
    looper: Looper,
    val videoQuality: Float,
    val bitRateScale: Float,
    val encodedDataOutput: (ByteArray, ByteArray, ByteArray, Long) -> Unit
) : FrameHandler.Companion.CountingHandler(looper) {
    /**
     * Touched once per encoded buffer in the data callback, so it measures encoder output rate,
     * not input frame rate.
     */
    private val fpsCalculator = FpsCalculator(10)

    /**
     * Read live from the encoder, so both are null before START and after STOP.
     */
    val sps: ByteArray?
        get() = encoderCore?.spsBytes
    val pps: ByteArray?
        get() = encoderCore?.ppsBytes

    // Just corresponds to encoder's MediaCodec at any time, may null when encoding is stopped.
    private var surface: WindowSurface? = null
    private var encoderCore: VideoEncoderCore? = null
    private var drawer: FullFrameManipRect? = null
    private var eglCore: EglCore? = null

    private var width: Int = 0
    private var height: Int = 0
    /**
     * Passed as the MVP matrix so the texture is copied to the full frame without any transform.
     */
    val identityMatrix = floatArrayOf(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )

    @Synchronized
    private fun start(eglContext: EGLContext, width: Int, height: Int) {
        // A repeated START is ignored, so the encoder keeps its first size and bit rate until
        // STOP.
        if (encoderCore != null) {
            Utils.w(Model.GLES, "TextureEncoder has already started.")
            return
        }
        // These must be set before getBitRate below, since it reads this.height.
        this.width = width
        this.height = height
        val encoderCore = VideoEncoderCore(width, height, getBitRate())
        encoderCore.setDataCallback { buffer, ts ->
            fpsCalculator.touch()
            fpsCalculator.print(90, "Encoder")
            val sps = encoderCore.spsBytes
            val pps = encoderCore.ppsBytes
            // Buffers produced before both parameter sets are known are dropped rather than sent
            // without them.
            if (sps != null && pps != null) {
                encodedDataOutput(buffer, sps, pps, ts)
            }
        }

        // Sharing the caller's context makes the caller's texture ids usable when drawing here.
        val eglCore = EglCore(eglContext, EglCore.FLAG_RECORDABLE)
        val surface = WindowSurface(eglCore, encoderCore.inputSurface, true)

        // The context must be current before the Texture2dProgram below is created.
        surface.makeCurrent()

        this.surface = surface
        this.drawer = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)).apply {
            setSize(width, height, -1f, -1f)
        }
        this.eglCore = eglCore
        this.encoderCore = encoderCore

        Utils.i(Model.GLES, "Texture Encoder started ${width} x ${height}.")
    }

    @Synchronized
    private fun close() {
        // Does nothing when not running, so a repeated STOP is harmless.
        encoderCore?.also {
            Utils.i(Model.GLES, "Texture Encoder stopping...")
            it.release()
            encoderCore = null

            surface?.release()
            surface = null

            drawer?.release(false)
            drawer = null

            eglCore?.release()
            eglCore = null

            Utils.i(Model.GLES, "Texture Encoder stopped.")
        }
    }

    @Synchronized
    private fun frameArrival(texId: Int, timestamp: Long) {
        encoderCore?.let { encoder ->
            encoder.drainEncoder(false, timestamp)
            // Sets the viewport each frame to the encoder's size, since the shared context may
            // have another size.
            GLES20.glViewport(0, 0, width, height)
            // Copy textures
            drawer?.drawFrameWithMvp(texId, identityMatrix)
            surface?.swapBuffers()
        }
    }

    /**
     * drawer and encoderCore are set and cleared together, so either one tracks the running state.
     */
    override fun isStarted(): Boolean {
        return drawer != null
    }

    override fun handleMessageWithCount(msg: Message) {
        // Unknown message codes are ignored.
        if (msg.what >= 0 && msg.what < FrameHandler.Companion.LooperMsg.values().size) {
            val lm = FrameHandler.Companion.LooperMsg.values()[msg.what]
            val msgParams = msg.obj as FrameHandler.Companion.VideoMsg

            when (lm) {
                FrameHandler.Companion.LooperMsg.START -> {
                    // START carries the width in arg1 and the height in arg2, and it is skipped
                    // when no context is given.
                    msgParams.ctx?.also { start(it, msg.arg1, msg.arg2) }
                }
                FrameHandler.Companion.LooperMsg.STOP -> {
                    close()
                }
                FrameHandler.Companion.LooperMsg.FRAME_ARRIVAL -> {
                    // arg1 holds the texture id to encode.
                    frameArrival(msg.arg1, msgParams.timestamp)
                }
                else -> {
                }
            }
        }
    }

    private fun getBitRate(): Int {
        // For example, height 720 picks 3500000, and quality 0.8 with scale 1.0 gives 2800000 bits
        // per second.
        var bitRate = if (this.height > 1000) {
            7000000
        } else if (this.height > 700) {
            3500000
        } else {
            2500000
        }

        bitRate = (bitRate * this.videoQuality * this.bitRateScale).roundToInt()

        return bitRate
    }
}
