/*
 * Declares an H.264 video decoder. A surface is set before decoding and frames are fed to decode.
 * Decoded raw frames can then be pulled, while callbacks report frames, errors and size changes.
 */
package com.zalvetia.vcam.shared.media

import android.view.Surface
import com.zalvetia.vcam.shared.android.media.H264FrameData
import java.io.IOException

interface H264Decoder {

    var frameWidth: Int
    var frameHeight: Int
    var frameNotifier: () -> Unit
    var errorHandler: (msg: String) -> Unit
    var frameSizeChanged: (width: Int, height: Int) -> Unit

    /**
     * Note:
     * Call this method before beginning decoding
     */
    fun setSurface(surface: Surface?)

    fun getSurface(): Surface?

    fun start()
    @Throws(IOException::class)
    fun open()
    fun decode(frame: H264FrameData)
    fun getDecodedFrame(): VideoRawFrame?
    fun close()
    fun queueLen(): Int
}
