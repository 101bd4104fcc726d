/*
 * Tells apart three "Unit" message forms: a plain-string command naming a unit, the "Get" query,
 * and a response that nests "CounterUnit". The builders write the command and response forms, and
 * the getters read them back.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.KeyChanged
import org.json.JSONObject

/**
 * Command: {"Unit":"Feet"}
 * Command: {"Unit":"Meter"}
 * Command: {"Unit":"Get"}
 *
 * Response: {"Unit":{"CounterUnit":"Feet"}}
 * Response: {"Unit":{"CounterUnit":"Meter"}}
 */
class UnitCommand(val json: JSONObject) {

    enum class Unit {
        Feet, Meter
    }

    companion object {
        const val KEY = "Unit"

        fun isRes(json: JSONObject): Boolean {
            return json.has(KEY) && (json.optJSONObject(KEY)?.has("CounterUnit") == true)
        }

        fun isCmdGet(json: JSONObject): Boolean {
            return json.has(KEY) && json.optString(KEY, "") == "Get"
        }

        /**
         * Any value other than "Get" or a "CounterUnit" response that optString renders as non-blank
         * counts as a command. For
         * example, {"Unit":"Meter"} gives true while {"Unit":""} gives false.
         */
        fun isCmd(json: JSONObject): Boolean {
            return !isCmdGet(json) && !isRes(json)
                    && json.has(KEY) && !json.optString(KEY, "")
                .isNullOrBlank()
        }

        fun buildRes(t: Unit): JSONObject {
            val value = if (t == Unit.Feet) "Feet" else "Meter"
            return JSONObject().put(KEY, JSONObject().put("CounterUnit", value))
        }

        fun buildCmd(t: Unit): JSONObject {
            val value = if (t == Unit.Feet) "Feet" else "Meter"
            return JSONObject().put(KEY, value)
        }

    }

    /**
     * Returns the raw "CounterUnit" text, such as "Feet", or "" when the message is not a
     * response.
     */
    fun getResUnit(): String {
        if (isRes(json)) {
            return json.getJSONObject("Unit").getString("CounterUnit")
        }
        return ""
    }

    /**
     * The value is uppercased before valueOf, so "Feet" resolves to FEET; the result must name a
     * DistanceUnit constant.
     */
    fun getCmdUnit(): KeyChanged.DistanceUnit {
        if (isCmd(json)) {
            return KeyChanged.DistanceUnit.valueOf(json.getString("Unit").uppercase())
        }
        // 默认单位为英尺
        return KeyChanged.DistanceUnit.FEET
    }

}
