/*
 * Passes a serial number change to the machine when the message asks for one. The reply is always
 * an empty JSON object, whether or not anything changed.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.SNCommand

import org.json.JSONObject

class SerialNoHandler(val machine: SharedMachine) : KeyHandler {

    override fun keyNames(): Array<String> = arrayOf("SerialNo")

    override fun handle(msg: JSONObject?): JSONObject? {
        // The parameter is nullable here, and a null message still gets the empty reply.
        if (msg == null) return JSONObject()

        if (SNCommand.isChangeSNCmd(msg)) {
            val cmd = SNCommand(msg)
            machine.changeSN(cmd.getSerialNo())
        }

        return JSONObject()
    }

    override fun release() = Unit
}
