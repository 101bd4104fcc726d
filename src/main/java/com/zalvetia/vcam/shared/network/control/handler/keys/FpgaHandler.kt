/*
 * Handles Fpga messages. A version query is answered with the machine's fpgaVersion. An update
 * command starts updateFpga and gets an empty reply, as do null and unrecognised messages.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.FpgaCommand

import org.json.JSONObject

class FpgaHandler(val machine: SharedMachine) : KeyHandler {
    override fun keyNames() = arrayOf("Fpga")

    override fun handle(msg: JSONObject?): JSONObject? {
        if (msg == null) return JSONObject()
        val resJson = if (FpgaCommand.isQueryVersion(msg)) {
            FpgaCommand.buildFpgaVersionResponse(machine.fpgaVersion)
        } else {
            if (FpgaCommand.isUpdateCmd(msg)) {
                machine.updateFpga()
            }
            JSONObject()
        }
        return resJson
    }

    override fun release() {
    }

    companion object {
        /**
         * Builds a programming progress message for the given percentage, and can be called
         * without a handler instance.
         */
        fun responseToFpgaUpdate(precent: Int): JSONObject {
            return FpgaCommand.buildFpgaProgrammingProgressResponse(precent)
        }
    }
}
