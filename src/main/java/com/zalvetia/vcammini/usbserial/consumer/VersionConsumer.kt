/*
 * Reads a two-byte message keyed by 0x9e: it drops the first byte, logs the second and stores it
 * as the MCU version.
 */
package com.zalvetia.vcammini.usbserial.consumer

import android.util.Log

import com.zalvetia.vcammini.system.MachineState

import java.util.LinkedList

class VersionConsumer : MessageConsumer {
    override fun read(data: LinkedList<Byte>?) {
        data?.removeFirst()
        val version = data?.removeFirst()
        Log.i("MCU", "Version is: $version")
        // Byte is signed, so 0x80 to 0xFF arrive negative and are logged but not stored.
        if (version != null && version >= 0) {
            MachineState.getInstance().setMcuVersion(version.toInt())
        }
    }

    override fun getDataLen(): Int {
        return 2
    }

    override fun registSelf(parttens: MutableMap<Byte, MessageConsumer>?) {
        parttens?.put(0x9e.toByte(), this)
    }
}
