/*
 * Reacts to USB attach and detach broadcasts for three vendor/product pairs: the running MCU is
 * connected and watched, and two boot devices are reflashed from bundled assets. Attach work is
 * posted to the main looper, so connecting, flashing and the retry bookkeeping all run there, one
 * event at a time. A watchdog future kept in the companion starts for the running MCU. It is
 * cancelled on detach, on a boot-device attach, or by itself when the CDC check time goes stale.
 */
package com.zalvetia.vcammini.broadcast_receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvetia.vcam.shared.Executor
import com.zalvetia.vcammini.system.CH32Programmer
import com.zalvetia.vcammini.system.MCU
import com.zalvetia.vcammini.system.MCUConnector
import com.zalvetia.vcammini.system.MCUProgrammer
import com.zalvetia.vcammini.system.MachineState
import org.apache.commons.io.IOUtils
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class USBConnectReceiver:BroadcastReceiver() {

    companion object {
        val TAG = "USB"
        /**
         * Shared watchdog future; every path that replaces or drops it first calls cancel(false),
         * so a check that is already running is allowed to finish.
         */
        var cdcCheckScheduler: ScheduledFuture<Any>?=null
        /**
         * Flash retries left, kept in the companion so it outlives any one receiver instance; it
         * is refilled to 30 when the running MCU attaches and drops by one per failed flash, and
         * at 0 failures stop calling resetToBootloader.
         */
        private var flashingRemainCount: Int = FLASHING_COUNT
        const val FLASHING_COUNT = 30
    }

    val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "USB: ${intent.action}")
        if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
            val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // Only the running MCU's pair stops the watchdog; any other device detaching is
            // ignored.
            if (usbDevice != null && usbDevice.vendorId == MCUConnector.MCU_VID && usbDevice.productId == MCUConnector.MCU_PID) {
                Log.d(TAG, "MCU device lost.")
                cdcCheckScheduler?.cancel(false)
                cdcCheckScheduler = null
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
            val usbDevice: UsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) ?: return
            handler.post {
                Log.i(TAG, "Found USB Device: ${usbDevice.vendorId}, ${usbDevice.productId}")
                if (usbDevice.vendorId == MCUConnector.MCU_VID && usbDevice.productId == MCUConnector.MCU_PID) {
                    Log.i("MCU", "Found mcu device.")
                    flashingRemainCount = FLASHING_COUNT
                    MachineState.getInstance().connectToMcu(context)
                    MachineState.getInstance().touchCDCCheckTime()
                    val watchdog = arrayOfNulls<ScheduledFuture<Any>>(1)
                    synchronized(USBConnectReceiver) {
                    cdcCheckScheduler?.cancel(false)
                    // The first check runs at once, then every 3 s; the touch just above means
                    // that first check sees a fresh time. When the time is no longer valid, the
                    // MCU is reset and the watchdog cancels itself, so checking resumes only on
                    // the next attach of this device.
                    watchdog[0] = Executor.getInstance().scheduleAtFixedRate({
                        if (!MachineState.getInstance().cdcCheckTimeValid()) {
                            // 超时
                            Log.w(TAG, "MCU seems dead. reset it.")
                            MCU.getInstance().reset()
                            synchronized(USBConnectReceiver) {
                                watchdog[0]?.cancel(false)
                                if (cdcCheckScheduler === watchdog[0]) {
                                    cdcCheckScheduler = null
                                }
                            }
                        } else {
                            Log.i(TAG, "Check MCU OK.")
                        }
                    }, 0L, 3L, TimeUnit.SECONDS)
                    cdcCheckScheduler = watchdog[0]
                    }

                    // Gives the new connection 3 s to report a version; a value still negative is
                    // forced to 0, which the log message says triggers the MCU update.
                    Executor.getInstance().schedule({
                        if (MachineState.getInstance().mcuVersion < 0) {
                            Log.w(TAG, "The MCU Version is not set. Set it to 0 to trigger the MCU update.")
                            MachineState.getInstance().mcuVersion = 0
                        } else {
                            Log.i(
                                TAG,
                                "The MCU version has been set to " + MachineState.getInstance().mcuVersion
                            )
                        }
                    }, 3, TimeUnit.SECONDS)
                } else if (usbDevice.vendorId == CH32Programmer.VID && usbDevice.productId == CH32Programmer.PID) {
                    // The device flashFile searches for; the watchdog is dropped so it cannot reset
                    // the MCU while flashing.
                    Log.i(TAG, "Found ch32 mcu Boot.")
                    MachineState.getInstance().touchCDCCheckTime()
                    cdcCheckScheduler?.cancel(false)
                    cdcCheckScheduler = null
                    Log.d(TAG, "Start to flash ch32 mcu.")
                    if (CH32Programmer.flashFile(context, "chmcu.bin")){
                        Log.i(TAG, "Flash ch32 mcu OK.")
                    }else{
                        if (flashingRemainCount > 0) {
                            flashingRemainCount--
                            Log.e(TAG, "Failed to flash ch32 mcu. Remain count: ${flashingRemainCount}")
                            MCU.getInstance().resetToBootloader()
                        }
                    }
                } else if (usbDevice.vendorId == MCUConnector.ATMEL_BOOT_VID && usbDevice.productId == MCUConnector.ATMEL_BOOT_PID) {
                    Log.i(TAG, "Found Atmel mcu Boot.")
                    MachineState.getInstance().touchCDCCheckTime()
                    cdcCheckScheduler?.cancel(false)
                    cdcCheckScheduler = null
                    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    val programmer = MCUProgrammer(context, usbManager)
                    // The whole image is read into memory; unlike the CH32 path, no zero padding
                    // is appended here.
                    val data = context.assets.open("avrmcu.bin").use { input -> IOUtils.toByteArray(input) }
                    Log.i(TAG, "Flash Atmel MCU, data len: ${data.size}")
                    if (programmer.burn(data)) {
                        Log.i(TAG, "Flash Atmel MCU: OK")
                    } else {
                        if (flashingRemainCount > 0) {
                            flashingRemainCount--
                            Log.e(TAG, "Failed to flash Atmel MCU. Remain count: ${flashingRemainCount}")
                            MCU.getInstance().resetToBootloader()
                        }
                    }
                }
            }

        }
    }
}
