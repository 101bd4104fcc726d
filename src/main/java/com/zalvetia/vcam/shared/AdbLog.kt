/*
 * Streams this process's own logcat lines, Info level and above, to a caller-supplied callback. It
 * blocks the calling thread until the callback asks to stop or the stream ends, then destroys the
 * logcat process.
 */
package com.zalvetia.vcam.shared

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object AdbLog {
    const val TAG = "AdbLog"

    /**
     * onLog returns true to stop reading. An IOException is logged and swallowed, so the caller
     * gets a normal return in every case. The android5 flag picks the grep command form instead of
     * --pid.
     */
    fun collect(android5: Boolean = false, onLog: (String) -> Boolean) {
        var process: Process? = null
        val id = android.os.Process.myPid()
        try {
            process =
                if (android5) {
                    Log.d(TAG, "Run log process logcat *:I | grep $id")
                    Runtime.getRuntime().exec(arrayOf("sh", "-c", "logcat '*:I' | grep $id"))
                } else {
                    Log.d(TAG, "Run log process logcat --pid=$id *:I")
                    Runtime.getRuntime().exec("logcat --pid=$id *:I")
                }

            BufferedReader(InputStreamReader(process!!.inputStream)).use { reader ->
                // Feed lines to the callback until it returns true or the stream ends
                do {
                    val line = reader.readLine()

                    if (null == line) break

                } while (!onLog(line))
            }
        } catch (e: IOException) {
            Log.w(TAG, e)
        } finally {
            // Runs on every exit path, so a started logcat child is always destroyed once reading
            // stops.
            process?.destroy()

            Log.w(TAG, "AdbLog Thread is over.")
        }
    }
}
