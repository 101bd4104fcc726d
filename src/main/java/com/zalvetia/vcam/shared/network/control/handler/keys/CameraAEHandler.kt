/*
 * Turns auto exposure on or off on the shared machine when a CameraAE command arrives, passing the
 * command's on flag to coaxTurnAE. The reply is an empty JSON object whether or not the message
 * was recognised.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.CameraAECommand

import org.json.JSONObject

class CameraAEHandler(val machine: SharedMachine) : KeyHandler {
    override fun keyNames() = arrayOf("CameraAE")

    override fun handle(msg: JSONObject?): JSONObject? {
        if (CameraAECommand.isCmd(msg!!)) {
            machine.coaxTurnAE(CameraAECommand(msg).isOn())
        }
        return JSONObject()
    }

    override fun release() {
        // do nothing
    }
}
