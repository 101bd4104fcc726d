/*
 * Wraps a battery JSON message whose single key holds either the string "Get" for a query or a
 * nested object with Percentage, Charging, Voltage and Temperature for a reply. The companion
 * builds both forms, the reply optionally from a SharedMachine, and the instance getters read a
 * reply. Each getter first checks isQueryRes, so a query or unrelated message yields -1 or false
 * instead of reading the nested object.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.SharedMachine
import org.json.JSONObject

class BatteryCommand(val json: JSONObject) {

    fun getTemperature(): Int{
        if(isQueryRes(json))
            return json.getJSONObject(KEY).optInt("Temperature", 0)
        else
            return -1
    }

    fun getVoltage(): Int{
        if(isQueryRes(json))
            return json.getJSONObject(KEY).optInt("Voltage", 0)
        else
            return -1
    }

    /**
     * if battery query failed due to some unknown reason, return level will always set to -1
     */
    fun getBatteryLevel(): Int{
        if(isQueryRes(json)) {
            val intLevel: Int = json.getJSONObject(KEY).getInt("Percentage")
            // Only 0 to 100 passes through; a reported 150 or -5 comes back as -1.
            if (intLevel in 0..100)
                return intLevel
            else
                return -1
        }
        else return -1
    }

    fun getShutdownTime(): Int{
        if(isQueryRes(json))
            // The builders here never write ShutdownTime, so replies they produce read back as -1.
            return json.getJSONObject(KEY).optInt("ShutdownTime", -1)
        return -1
    }

    fun isCharge(): Boolean{
        if(isQueryRes(json)) {
            return json.getJSONObject(KEY).optBoolean("Charging", false)
        }
        return false
    }

    companion object{
        const val KEY: String = "Battery"

        fun isQueryCmd(json: JSONObject): Boolean{
            return json.has(KEY) && json.getString(KEY) == "Get"
        }

        fun isQueryRes(json: JSONObject): Boolean{
            // Percentage is the marker for a reply, so a nested object lacking it is treated as no
            // reply at all.
            return json.has(KEY) && json.optJSONObject(KEY)?.has("Percentage") == true
        }

        fun buildBatteryQueryCmd(): JSONObject{
            val rs = JSONObject()
            rs.put(KEY, "Get")
            return rs
        }

        fun buildBatteryQueryRes(level: Int, charging: Boolean, voltage: Int, temp: Int): JSONObject{
            val rs = JSONObject()
            val state = JSONObject()

            state.put("Percentage", level)
            state.put("Charging", charging)
            state.put("Voltage", voltage)
            state.put("Temperature", temp)

            rs.put(KEY, state)
            return rs
        }

        fun buildBatteryQueryRes(m: SharedMachine): JSONObject{
            return buildBatteryQueryRes(m.batteryLevel(),
                m.batteryCharging(),
                m.batteryVoltage(),
                m.batteryTemperature())
        }

    }
}
