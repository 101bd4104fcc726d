/*
 * Builds and reads serial-number change messages of the form {"SerialNo":{"Set":sn}}.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class SNCommand(val json: JSONObject) {

    companion object {
        const val KEY = "SerialNo"

        fun isChangeSNCmd(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.has("Set") == true
        }

        fun buildChangeSNCmd(sn: String): JSONObject {
            val json = JSONObject()
            val cmd = JSONObject().put("Set", sn)
            json.put(KEY, cmd)
            return json
        }
    }


    /**
     * Returns the "Set" value with surrounding whitespace trimmed, so " A1 " becomes "A1". Returns
     * "NO_SN" when the message is not a change command.
     */
    fun getSerialNo(): String {
        return if (isChangeSNCmd(json)) {
            val sn = json.getJSONObject(KEY).getString("Set")
            sn.trim()
        } else "NO_SN"
    }

}
