/*
 * Handles "Sonde" messages in two shapes. Commands put "On", "Off", "Get" or a frequency number
 * directly under "Sonde". The reply from buildJsonReturn nests "SondeEnable" (1 or 0) and
 * "SondeFreq" in an object. getType decodes the command shape, while stateOn and stateFreq read
 * the reply shape.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class SondeCommand(val msg: JSONObject) {

    companion object {
        private const val KEY = "Sonde"

        fun isCommand(msg: JSONObject): Boolean {
            return msg.has(KEY)
        }

        fun buildJsonReturn(on: Boolean, freq: Int): SondeCommand {
            val rs = JSONObject().put("SondeEnable", if (on) 1 else 0)
                .put("SondeFreq", freq)
            val rsWrapper = JSONObject().put("Sonde", rs)
            return SondeCommand(rsWrapper)
        }

        fun buildQueryCmd(): JSONObject {
            return buildCmd(Type.QUERY).msg
        }

        fun buildCmd(t: Type): SondeCommand {

            val rs = JSONObject()
            when (t) {
                Type.ON -> rs.put("Sonde", "On")
                Type.OFF -> rs.put("Sonde", "Off")
                Type.f33k -> rs.put("Sonde", 32768)
                Type.f640 -> rs.put("Sonde", 640)
                Type.f512 -> rs.put("Sonde", 512)
                Type.QUERY -> rs.put("Sonde", "Get")
                else -> {
                }
            }
            return SondeCommand(rs)
        }
    }

    fun stateOn(): Boolean {
        return msg.optJSONObject(KEY).optInt("SondeEnable") == 1
    }

    fun stateFreq(): Int {
        return msg.optJSONObject(KEY).optInt("SondeFreq")
    }

    /**
     * optString renders a number as text, so a numeric value passes the blank check and falls
     * through to optInt.
     */
    fun getType(): Type {
        val cmdOnOff = msg.optString(KEY)
        if (!cmdOnOff.isNullOrBlank()) {
            when (cmdOnOff) {
                "On" -> return Type.ON
                "Off" -> return Type.OFF
                "Get" -> return Type.QUERY
            }
            val cmdFreq = msg.optInt(KEY)
            // Thresholds are checked from highest down: 32768 gives f33k, 640 gives f640 and 512
            // gives f512. A value at or below 500 ends as OFF, and so does an object value, which
            // optInt reads as 0.
            if (cmdFreq > 32000) {
                return Type.f33k
            }
            if (cmdFreq > 600) {
                return Type.f640
            }
            if (cmdFreq > 500) {
                return Type.f512
            }
        }
        return Type.OFF
    }

    enum class Type {
        ON, OFF, f33k, f640, f512, QUERY
    }
}
