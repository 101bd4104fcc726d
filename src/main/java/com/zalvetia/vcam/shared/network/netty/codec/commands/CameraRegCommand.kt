/*
 * Describes a camera register access: requests carry a hex Address and an optional hex Value, and
 * replies add a boolean Result. The constructor reads both fields eagerly, so a message without a
 * CameraReg object or an Address string fails when constructed.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

data class CameraRegCommand(val json: JSONObject){
    val address: String

    val value: String

    init {
        this.address = this.json.getJSONObject(KEY).getString("Address")
        // Value is optional, matching build, which omits it when given null; it then reads
        // as an empty string.
        this.value = this.json.getJSONObject(KEY).optString("Value")
    }
    companion object{
        const val KEY = "CameraReg"

        fun build(address: Short, value: Byte?): JSONObject {
            val cmd = JSONObject()
            val content = JSONObject()
            // Masking with 0xFFFF keeps a negative Short unsigned, so -1 becomes "ffff" rather
            // than eight hex digits.
            content.put("Address", Integer.toHexString(address.toInt() and 0xFFFF))
            if(value!=null) content.put("Value", Integer.toHexString(value.toInt() and 0xFF))
            cmd.put(KEY, content)
            return cmd
        }

        fun buildRS(success: Boolean): JSONObject{
            val cmd = JSONObject()
            val content = JSONObject()
            content.put("Result", success)
            cmd.put(KEY, content)
            return cmd
        }

        fun buildReadRs(address: UShort, value: Int, isRSOK: Boolean): JSONObject{
            val cmd = JSONObject()
            val content = JSONObject()
            content.put("Address", Integer.toHexString(address.toInt() and 0xFFFF))
            content.put("Value", Integer.toHexString(value))
            content.put("Result", isRSOK)
            cmd.put(KEY, content)
            return cmd
        }

        fun isCameraReg(json: JSONObject): Boolean{
            return json.optJSONObject(KEY)!=null
        }
    }
}
