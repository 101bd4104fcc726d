/*
 * Declares an AAC audio decoder that takes AACFrameData frames, reports through frame and error
 * callbacks, and exposes its queue length.
 */
package com.zalvetia.vcam.shared.media

import com.zalvetia.vcam.shared.android.media.AACFrameData
import java.io.IOException

interface AACDecoder {
    var frameNotifier: () -> Unit
    var errorHandler: (msg: String) -> Unit
    fun start()
    @Throws(IOException::class)
    fun open()
    fun decode(frame: AACFrameData)
    fun close()
    fun queueLen(): Int
}
