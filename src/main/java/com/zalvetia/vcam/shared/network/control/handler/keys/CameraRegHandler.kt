/*
 * Reads or writes one camera register through the shared machine, with the address and value given
 * as hex strings. A non-blank value means a write, and the reply carries its success flag. A blank
 * value means a read, and the reply carries the value read, with success meaning a non-negative
 * result.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import android.util.Log

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.CameraRegCommand

import org.json.JSONObject

class CameraRegHandler(val machine: SharedMachine) : KeyHandler {
    companion object {
        //@formatter:off
        const val TAG         : String = "CameraRegHandler"
        //@formatter:on
    }

    override fun keyNames() = arrayOf("CameraReg")

    override fun handle(msg: JSONObject): JSONObject? {
        val cmd = CameraRegCommand(msg)
        // Parsed as hex, so "1A" gives register 26.
        val address: Int = cmd.address.toInt(16)
        try {
            if (cmd.value.isNotBlank()) {
                // Only the low 8 bits are kept, so "1FF" (511) becomes byte -1, which is 0xFF.
                val value: Byte = cmd.value.toInt(16).toByte()
                val rs: Boolean = machine.coaxSetReg(address = address, value = value)
                val response = CameraRegCommand.buildRS(rs)
                return response
            } else {
                val rs = machine.coaxReadReg(address = address) // negative means error, otherwise the actual value
                val response = CameraRegCommand.buildReadRs(
                    address = address.toUShort(),
                    value = rs,
                    isRSOK = (rs >= 0)
                )
                return response
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            return null
        }
    }

    override fun release() {
    }
}
