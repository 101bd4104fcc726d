/*
 * Writes encoded video frames and audio to destPath through native JNI calls, with every write
 * gated on muxerHandler being positive. open resets per-session state and calls nativeOpen. The
 * write methods then pass data through, pause and resume toggle the native side, and close
 * releases it. Counted video frames drive a periodic size and duration callback, and raw audio is
 * held back until the first frame. Most methods are synchronized on the instance, so writers on
 * separate threads do not interleave.
 */
package com.zalvetia.vcam.shared.media

import android.media.MediaCodec
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToLong

class FFmpegMuxer(
    val destPath: String,
    val width: Int,
    val height: Int,
    val videoFrameRate: Int,
    val sizeLenFeedback: (size: Long, len: Long) -> Unit
) {
    companion object {
        const val TAG = "FFmpegMuxer"

        init {
            System.loadLibrary("vcam-shared-lib")
        }
    }

    private var muxerHandler: Int = -1

    /**
     * Set back to true on every open, so raw audio is written as silence until a caller clears it.
     */
    var mute = true
    private var resetAudioDts = false

    @Synchronized
    fun open(): Boolean {
        // An already open muxer is left untouched, and the call reports false.
        if (muxerHandler > 0) {
            return false
        }
        mute = true
        resetAudioDts = false
        mTotalVideoFrames = 0L
        isPaused = false
        nativeOpen()
        Log.i(TAG, "Muxer opened.")
        fpsCalculator.reset()
        // Success means muxerHandler is positive once nativeOpen has returned.
        return muxerHandler > 0
    }

    private var mTotalVideoFrames = 0L

    private var isPaused = false
    fun isPaused(): Boolean = isPaused

    @Synchronized
    fun pause() {
        // Pause and resume do nothing while no handle is open.
        if (muxerHandler <= 0) {
            return
        }
        isPaused = true
        nativePause()
    }

    @Synchronized
    fun resume() {
        if (muxerHandler <= 0) {
            return
        }
        isPaused = false
        nativeResume()
    }

    fun hasError(): Boolean {
        if (muxerHandler <= 0) {
            Log.e(TAG, "Mux has error, the handler is null.")
            // With no handle this only logs, and the method reports no error.
            return false
        }
        val err = nativeCheckError(muxerHandler)
        if (err != 0) {
            Log.e(TAG, "Mux error: $err")
        }
        return err != 0
    }

    /**
     * The two-second window is used here only for the touch counter behind callForEvery.
     */
    private val fpsCalculator = FpsCalculator(2)

    @Synchronized
    fun writeVideoData(data: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
        if (muxerHandler <= 0) {
            return false
        }

        fpsCalculator.touch()
        fpsCalculator.callForEvery(10) {
            // Duration comes from counted frames and the nominal rate, so 90 frames at 30 fps
            // gives 3000 ms; this runs on every 10th touch.
            val mill = (mTotalVideoFrames.toDouble() / videoFrameRate * 1000).roundToLong()
            if (mTotalVideoFrames > 0) {
                sizeLenFeedback(File(destPath).length(), mill)
            }
        }
        // Copies only the offset-to-offset+size slice of the codec buffer, which moves the
        // buffer's position.
        val datab = ByteArray(info.size)
        data.position(info.offset)
        data.get(datab, 0, info.size)
        val rs = nativeWriteVideoData(muxerHandler, datab)
        // Frames written while paused are not counted, so the duration and the short-file check
        // cover unpaused video only.
        if (rs == 1 && !isPaused()) {
            mTotalVideoFrames++
        }
        return rs == 1
    }

    @Synchronized
    fun writeAudioData(audio: ByteArray): Boolean {
        if (muxerHandler <= 0) {
            return false
        }
        nativeWriteAudioData(muxerHandler, audio)
        return true
    }

    @Synchronized
    fun writeRawAudioData(audio: FloatArray): Boolean {
        if (muxerHandler <= 0) {
            return false
        }
        if (mTotalVideoFrames <= 0L) {
            // Do not write until there is at least one video frame
            return false
        }
        // A zero-filled array of the same length writes silence while keeping audio samples
        // flowing.
        val data = if (mute) {
            FloatArray(audio.size) { _ -> 0.0f }
        } else {
            audio
        }
        if (resetAudioDts) {
            Log.d(TAG, "resetAudioDts")
        }
        nativeWriteRawAudioData(muxerHandler, data, resetAudioDts, mute)
        resetAudioDts = false
        return true
    }

    @Synchronized
    fun close() {
        nativeClose()
        muxerHandler = -1
        isPaused = false
        // Files with fewer counted frames than one second's worth are removed, for example under
        // 30 frames at 30 fps.
        if (mTotalVideoFrames < videoFrameRate) {
            val delRs = File(destPath).delete()
            Log.i(TAG, "${destPath} is deleted because the length is less than 1s: $delRs")
        }
    }

    fun isStarted(): Boolean {
        return nativeIsStart() == 1
    }

    private external fun nativeWriteVideoData(hd: Int, data: ByteArray): Int
    private external fun nativeWriteAudioData(hd: Int, data: ByteArray)
    private external fun nativeWriteRawAudioData(hd: Int, data: FloatArray, syncAudio: Boolean, isMute: Boolean)
    private external fun nativePause()
    private external fun nativeResume()
    private external fun nativeOpen()
    private external fun nativeClose()
    private external fun nativeCheckError(hd: Int): Int
    private external fun nativeIsStart(): Int
}
