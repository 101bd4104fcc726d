/*
 * Runs at most one live background thread that forwards every line from AdbLog.collect to Logger
 * under the LOGCAT code. If collection throws, the error is logged and the thread ends, so a later
 * start() launches a new one.
 */
package com.zalvetia.vcammini.system

import android.util.Log
import com.zalvetia.vcam.shared.AdbLog
import kotlin.concurrent.thread

class SystemLogs {
    companion object {
        const val TAG = "vCamSystem"

        private var loggingThread: Thread? = null
        fun start() {
            if (loggingThread?.isAlive == true) return

            loggingThread = thread {
                try {
                    AdbLog.collect(true) { line ->
                        Logger.logI(Logger.Code.LOGCAT, line)
                        false
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Logging thread is dead.", ex)
                }
            }
        }
    }
}
