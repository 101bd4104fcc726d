/*
 * Builds a message whose single "ZeroOut" key is set to true, wrapped in a ZeroOutCommand.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class ZeroOutCommand(val msg: JSONObject) {
    companion object {
        const val KEY = "ZeroOut"


        fun build(): ZeroOutCommand {
            val msg = JSONObject()
            msg.put(KEY, true)
            return ZeroOutCommand(msg)
        }
    }
}
