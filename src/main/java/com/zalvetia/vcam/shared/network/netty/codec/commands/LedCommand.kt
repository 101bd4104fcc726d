/*
 * Builds an "LedCmd" message that switches one indicator LED on or off.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class LedCommand(val msg: JSONObject) {
    companion object {
        const val KEY = "LedCmd"

        public enum class Led {
            RECORD, MIC, SONDE
        }

        fun buildLedCmd(led: Led, on: Boolean): LedCommand {
            val msg = JSONObject()
            val ledAct = JSONObject()
            // Each enum value maps to a lowercase field name, so RECORD with on set to true yields
            // {"LedCmd":{"record":true}}.
            val ledName = when (led) {
                Led.RECORD -> "record"
                Led.MIC -> "mic"
                Led.SONDE -> "sonde"
            }
            ledAct.put(ledName, on)
            msg.put(KEY, ledAct)
            return LedCommand(msg)
        }
    }


}
