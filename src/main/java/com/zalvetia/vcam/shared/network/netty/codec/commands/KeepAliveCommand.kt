/*
 * Builds the keep-alive message, a JSON object whose only entry maps KEY to the integer VALUE.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class KeepAliveCommand {
    companion object {
        const val KEY = "KeepAlive"
        const val VALUE = 1

        fun buildCommand(): JSONObject {
            val cmd = JSONObject()
            cmd.put(KEY, VALUE)
            return cmd
        }
    }
}
