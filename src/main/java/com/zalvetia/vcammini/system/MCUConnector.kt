/*
 * Owns the USB link to the MCU and replays remembered machine state onto it after a connect.
 * connect, writeToUsb, close and flashCh32MCU all synchronize on the same instance, so a write
 * cannot run while the connection is being replaced or released. initMcuConnection does not write
 * through this class: it submits one runnable to the MachineState, which sends the queries and
 * then re-sends each piece of state.
 */
package com.zalvetia.vcammini.system

import android.content.Context
import android.util.Log
import com.zalvetia.vcammini.usbserial.ControlProtocal
import com.zalvetia.vcammini.usbserial.USBConnection
import java.io.IOException

class MCUConnector(val ctx: Context) {
    companion object {
        const val TAG = "MCUConnector"
        const val MCU_PID = 8482
        const val MCU_VID = 1003
        const val ATMEL_BOOT_PID = 12258
        const val ATMEL_BOOT_VID = 1003
        const val CH32_BOOT_PID = 21815
        const val CH32_BOOT_VID = 17224
    }

    /**
     * Null before the first connect and after close; writeToUsb then sends nothing.
     */
    var connection: USBConnection? = null

    @Synchronized
    fun connect(ctx: Context): Boolean {
        // The previous connection is released before a new one is created, and the result of
        // boot() becomes the return value.
        connection?.release()
        connection = USBConnection(ctx, MCU_VID, MCU_PID)
        val ret = connection!!.boot()
        Log.i(TAG, "MCU connected: $ret")
        return ret
    }

    @Synchronized
    fun writeToUsb(mess: ByteArray) {
        connection?.write(mess)
    }

    @Synchronized
    fun close() {
        Logger.logI(Logger.Code.MCU_CLOSE)
        connection?.release()
        connection = null
    }

    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun flashCh32MCU(): Boolean {
        // Flashes the bundled chmcu.bin through CH32Programmer and logs and returns the outcome;
        // IOException and InterruptedException from the programmer propagate to the caller.
        val rs = CH32Programmer.flashFile(ctx, "chmcu.bin")
        Logger.logI(Logger.Code.MCU_FLASH, rs.toString())
        if (rs) {
            Log.i("MCU", "Flashed OK")
            return true
        } else {
            Log.e("MCU", "Failed to flashed the ch32 mcu")
            return false
        }
    }

    fun initMcuConnection(ms: MachineState) {
        ms.submitRunnable {
            // Query state and MCU version
            ms.writeToUsb(ControlProtocal.QUERY)
            ms.writeToUsb(ControlProtocal.MCU_VERSION_QUERY)

            // Recover Distance Counter
            if (ms.getDistanceM() != 0 || ms.getDistanceDM() != 0) {
                Log.d("MCU", "Distance Counter recover")
                ms.writeToUsb(byteArrayOf(0x9C.toByte(), ms.getDistanceM().toByte(), 0x9D.toByte(), ms.getDistanceDM().toByte()))
            }

            // Recover Voice Over
            if (ms.isVoiceOver) {
                Log.d("MCU", "Voice over recover")
                ms.isVoiceOver = ms.isVoiceOver
            }

            // Recover Recording Button
            if (ms.isRecording) {
                Log.d("MCU", "Recording button recover")
                ms.writeToUsb(ControlProtocal.RECORD_ON)
            }

            // Recover Sonde
            if (ms.consumeForceSondeOffOnNextMcuConnect()) {
                Log.d("MCU", "Sonde startup off")
                ms.setSonde(false)
            } else if (ms.sondeEnabled()) {
                Log.d("MCU", "Sonde recover")
                ms.setSonde(true)
            }

            // Recover Camera Head Light
            ms.cameraHeadLight = ms.cameraHeadLight
        }
    }
}
