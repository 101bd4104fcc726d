/*
 * Reports one distance value under Distance/Value; getValueInMeter returns 0.0 when either the
 * object or the value is missing, and checkDistanceRpt tests for Value.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class DistanceCommand(val json: JSONObject){
    fun getValueInMeter(): Double{
        return json.optJSONObject(KEY)?.optDouble("Value", 0.0)?: 0.0
    }

    companion object{
        const val KEY = "Distance"
        fun buildDistanceRpt(value: Double) = JSONObject().apply {
            put(KEY, JSONObject().apply{
                put("Value", value)
            })
        }

        fun checkDistanceRpt(json: JSONObject) = json.optJSONObject(KEY)?.has("Value") == true
    }
}
