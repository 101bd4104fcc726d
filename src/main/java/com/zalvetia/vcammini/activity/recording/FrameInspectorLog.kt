/*
 * Sends each message to Android's log under the RecordActivity tag and also to the app Logger
 * under its VIDEO code.
 */
package com.zalvetia.vcammini.activity.recording

import android.util.Log

import com.zalvetia.vcammini.system.Logger

internal object FrameInspectorLog : (String) -> Unit {
    override fun invoke(message: String) {
        Log.i("RecordActivity", message)
        Logger.logI(Logger.Code.VIDEO, message)
    }
}
