/*
 * Programs a CH32 boot device over USB bulk transfers. flashFile loads and pads an asset and hands
 * it to burn, which holds the MCU object's lock while it connects, writes, verifies and then
 * releases. Both writing and verifying send the image in 60-byte chunks inside a fixed 64-byte
 * packet: byte 0 is a command, byte 1 the chunk length, and the payload starts at offset 4. The
 * connection, interface and endpoints are instance state that connect fills and release clears, so
 * flash and verify only act between those two calls.
 */
package com.zalvetia.vcammini.system

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.google.common.io.ByteStreams
import com.zalvetia.vcammini.utils.Utils

class CH32Programmer(val ctx: Context, val usbManager: UsbManager) {
    companion object {
        const val TAG = "CH32Programmer"
        const val VID = 0x4348
        const val PID = 0x5537
        /**
         * Returns the first attached device matching VID and PID, or null when none is present.
         */
        fun getUsbDevice(ctx: Context): UsbDevice? {
            val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
            val map = usbManager.deviceList
            val iter = map.values.iterator()
            var usbDev: UsbDevice? = null
            Log.d(TAG,"Try to find USB device, vid: ${VID} pid: ${PID}")
            while (iter.hasNext()) {
                usbDev = iter.next()
                Log.d(TAG,"Detect USB device: ${usbDev.vendorId} ${usbDev.productId}")
                if (usbDev.vendorId== VID && usbDev.productId == PID) {
                    Log.d(TAG,"Found usb device")
                    return usbDev
                }
            }
            Log.d(TAG," NOT found usb device")
            return null
        }
        fun flashFile(ctx: Context, fileName: String): Boolean {
            val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
            val programmer = CH32Programmer(ctx, usbManager)
            val data = ctx.assets.open(fileName).use { input ->
                val zeroPadding = ByteArray(256){0}
                val data = ByteStreams.toByteArray(input)
                data + zeroPadding
            }
            Log.d(TAG, "MCU Firmware Size: ${data.size}")
            return programmer.burn(data)
        }
    }

    /**
     * Its monitor serialises burn across all programmers that share this MCU object.
     */
    private val mcu: MCU = MCU.getInstance()

    var mConnection: UsbDeviceConnection? = null
    private var mInterface: UsbInterface? = null
    var mUsbEndpoint: UsbEndpoint? = null
    var mUsbEndpointRead: UsbEndpoint? = null

    /**
     * Interruption is swallowed, so the wait just ends early.
     */
    private fun sleep(ms: Int = 100) {
        try {
            Thread.sleep(ms.toLong())
        } catch (e: InterruptedException) {
        }
    }

    /**
     * Acts only when a connection is open; the fields are nulled only if both calls succeed, so
     * after an exception mConnection stays set.
     */
    private fun release() {
        if (this.mConnection != null) {
            // Release the claimed interface and close the connection.
            try {

                // Release the interface before using it again
                this.mConnection?.releaseInterface(mInterface)
                this.mConnection?.close()
                this.mConnection = null
                this.mInterface = null

            } catch (e: Exception) {
                Log.e(TAG, "Failed to release the USB connection.", e)
            }
        }
    }

    fun flash(data:ByteArray){
        // Opening command, then a 2-byte read whose result is not inspected; every transfer uses
        // timeout 0 and is skipped entirely when mConnection is null.
        var controlBuffer = byteArrayOf(0x81.toByte(),0)
        mConnection?.bulkTransfer(mUsbEndpoint, controlBuffer, controlBuffer.size, 0)
        controlBuffer = byteArrayOf(8, 8)
        mConnection?.bulkTransfer(mUsbEndpointRead, controlBuffer, controlBuffer.size, 0)

        val codeSize = 60
        val flashBuff = ByteArray(codeSize + 4)
        flashBuff[0] = 0x80.toByte()
        data.toList().chunked(codeSize){
            byteList: List<Byte> ->
            flashBuff[1] = byteList.size.toByte()
            byteList.toByteArray().copyInto(flashBuff, 4, 0)
            mConnection?.bulkTransfer(mUsbEndpoint, flashBuff, flashBuff.size, 0)
        }
        // Closing command, sent once after all chunks.
        controlBuffer = byteArrayOf(0x83.toByte(),0)
        mConnection?.bulkTransfer(mUsbEndpoint, controlBuffer, controlBuffer.size, 0)
    }

    /**
     * Resends every chunk with another command byte and reads a 2-byte reply after each one. Any
     * nonzero second byte marks a mismatch, but the remaining chunks are still checked. Only a
     * fully matching image gets the final command, and the result goes back to burn.
     */
    fun verify(data: ByteArray): Boolean {
        var relduandancyCheck = true
        val controlBuffer = byteArrayOf(8, 8)
        val codeSize = 60
        val flashBuff: ByteArray = ByteArray(codeSize+4)
        flashBuff[0] = 0x84.toByte()
        data.toList().chunked(codeSize){
            byteList: List<Byte> ->
            flashBuff[1] = byteList.size.toByte()
            byteList.toByteArray().copyInto(flashBuff, 4, 0)
            mConnection?.bulkTransfer(mUsbEndpoint, flashBuff, flashBuff.size, 0)
            mConnection?.bulkTransfer(mUsbEndpointRead, controlBuffer, controlBuffer.size, 0)
            if (controlBuffer[1]  != 0.toByte()) {
                relduandancyCheck = false
            }
        }
        if (relduandancyCheck){
            val controlBuffer = byteArrayOf(0x85.toByte(),0)
            mConnection?.bulkTransfer(mUsbEndpoint, controlBuffer, controlBuffer.size, 0)
        }
        return relduandancyCheck
    }

    fun burn(data: ByteArray): Boolean {
        // The finally releases the device whether verification passes, fails or throws.
        synchronized(this.mcu) {
            val connected = this.connect()
            if (!connected) {
                return false
            }
            try {
                Log.d(TAG, "Programming...")
                flash(data)
                Log.d(TAG, "Verifying...")
                val ret = verify(data)
                if (!ret) {
                    return false // Verification failed.
                }
                Log.d(TAG, "Flash done.")
                return true
            } finally {
                this.release()
            }
        }
    }

    fun connect(): Boolean {
        // Starts from a released state; the final return false is reached only if release threw
        // and left mConnection set.
        this.release()
        if (this.mConnection == null) {
            var usbDev: UsbDevice?=null

            var tryTime = 0
            // Polls for the device. Each miss waits 300 ms and then 100 ms more. After the 11th
            // miss, tryTime is 11 and connect gives up, about 4.3 s in.
            while (true) {
                usbDev = getUsbDevice(ctx)
                if(usbDev != null) {
                    break
                }
                tryTime ++
                Thread.sleep(300)
                if (tryTime > 10) {
                    return false
                }
                sleep()
            }
            Log.d(TAG,"get device : $usbDev")
            // Without granted permission the device is never opened and connect fails.
            if (!Utils.grandUsbAccess(ctx, usbDev)) {
                Log.e(TAG, "Don't have permission")
                return false
            }
            Log.d(TAG,"Permision grantted.")
            this.mInterface = usbDev.getInterface(0)

            Log.d(TAG,"end point count: ${this.mInterface!!.endpointCount}")
            // Endpoints are taken by index within interface 0: index 5 for writes, index 4 for
            // reads.
            this.mUsbEndpoint = this.mInterface?.getEndpoint(0x05)
            this.mUsbEndpointRead = this.mInterface?.getEndpoint(0x04)
            mConnection = this.usbManager.openDevice(usbDev)
            Log.d(TAG,"connection: ${this.mConnection}")
            if (mConnection == null) {
                Log.e(TAG, "Failed to open device.")
                return false
            }
            // Claim the interface exclusively
            val status = mConnection!!.claimInterface(this.mInterface, true)
            // The claim result is only logged; connect reports success once the device is open.
            Log.d(TAG,"InterfaceClaimed: $status")
            return true
        }
        return false
    }
}
