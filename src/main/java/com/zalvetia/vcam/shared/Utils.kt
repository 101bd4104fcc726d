package com.zalvetia.vcam.shared

import android.media.MediaCodec
import android.util.Log
import com.zalvetia.vcam.shared.domain.Model
import java.nio.ByteBuffer

/**
 * Debug helpers: hex dumps of byte arrays, and log calls tagged with a Model name and prefixed
 * with the caller's file and line. Also declares callback interfaces for raw and encoded media
 * data.
 */
object Utils {
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
    const val DEBUG_FPS = false
    private const val TAG = "Utils"

    val logTag: String
        get() {
            return "LOGAPP"
        }

    @JvmOverloads
    fun bytesToHex(bytes: ByteArray, len: Int = bytes.size): String {
        var len = len
        if (bytes.size < len) {
            len = bytes.size
        }

        val hexChars = CharArray(len * 3)
        for (j in 0..<len) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 3] = HEX_ARRAY[v ushr 4]
            hexChars[j * 3 + 1] = HEX_ARRAY[v and 0x0F]
            hexChars[j * 3 + 2] = ' '
        }
        return String(hexChars)
    }

    fun logException(e: Throwable) {
        e.printStackTrace()
    }


    fun LINE(): String {
        // The fixed depth 4 assumes LINE is reached through one of the log wrappers below, so the
        // reported frame is that wrapper's caller. Calling LINE from anywhere else reports a
        // different frame.
        val ste = Thread.currentThread().stackTrace[4]
        val link = "(" + ste.fileName + ":" + ste.lineNumber + ") "
        return link
    }


    fun v(
        model: Model,
        message: String
    ): Int {
        // The tag is the Model's name, so logs can be filtered per Model; the message carries the
        // '(File.kt:N) ' prefix.
        return Log.v(model.name, LINE() + " " + message)
    }

    fun d(model: Model, message: String): Int {
        return Log.d(model.name, LINE() + " " + message)
    }

    fun i(model: Model, message: String): Int {
        return Log.i(model.name, LINE() + " " + message)
    }

    fun w(model: Model, message: String): Int {
        return Log.w(model.name, LINE() + " " + message)
    }

    fun e(
        model: Model,
        message: String
    ): Int {
        return Log.e(model.name, LINE() + " " + message)
    }

    fun interface DataCallback {
        fun callback(data: ByteArray?)
    }

    fun interface EncodedVideoDataCallback {
        fun callbeck(data: ByteBuffer?, info: MediaCodec.BufferInfo?)
    }
}
