/*
 * The handler of the renderer's 640x480 off-screen copy. The renderer only ever stops it, so it
 * holds no GL objects: it records START and STOP and drops frames.
 */
package com.zalvetia.vcam.shared.media.gles

import android.os.Looper
import android.os.Message

class OffScreenRender(looper: Looper, width: Int, height: Int) :
    FrameHandler.Companion.CountingHandler(looper) {
    private var started = false

    override fun isStarted(): Boolean = started

    override fun handleMessageWithCount(msg: Message) {
        when (msg.what) {
            FrameHandler.Companion.LooperMsg.START.ordinal -> started = true
            FrameHandler.Companion.LooperMsg.STOP.ordinal -> started = false
        }
    }
}
