/*
 * Calls the machine's pauseLight with false when a Wake message targets the lights, and never
 * replies.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.WakeCommand

import org.json.JSONObject

class WakeHandler(val machine: SharedMachine) : KeyHandler {

    companion object {
        const val KEY = "Wake"
    }

    override fun keyNames(): Array<String> = arrayOf(KEY)

    override fun handle(msg: JSONObject): JSONObject? {
        // Wake messages for other targets are parsed but ignored.
        if (WakeCommand(msg).isLights) {
            machine.pauseLight(false)
        }
        return null
    }

    override fun release() = Unit
}
