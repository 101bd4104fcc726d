/*
 * Blocks the calling thread for one minute, then logs the current time as the boot time under the
 * BOOT tag.
 */
package com.zalvetia.vcammini.activity.recording

import android.util.Log

import com.zalvetia.vcammini.utils.LogTAG

import java.util.Date

internal object BootLogDelay : () -> Unit {
    override fun invoke() {
        Thread.sleep(1000L * 60)
        Log.i(LogTAG.BOOT.name, "Boot at " + Date())
    }
}
