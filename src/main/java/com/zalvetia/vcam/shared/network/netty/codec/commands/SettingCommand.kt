/*
 * Builds and tests "Setting" messages that carry either a "PowerSaving" flag or a "ReelType" name.
 * The predicates use optJSONObject, so a "Setting" value that is not an object yields false.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.KeyChanged
import org.json.JSONObject

class SettingCommand(val json: JSONObject) {

    companion object {
        const val KEY = "Setting"
        fun buildPowerSavingCmd(on: Boolean): JSONObject {
            val cmd = JSONObject().put("PowerSaving", on)
            return JSONObject().put(KEY, cmd)
        }

        fun isPowerSavingCmd(json: JSONObject): Boolean {
            return json.has(KEY) && (json.optJSONObject(KEY)?.has("PowerSaving") == true)
        }

        fun buildReelTypeCmd(reelType: KeyChanged.ReelType): JSONObject {
            val cmd = JSONObject().put("ReelType", reelType.name)
            return JSONObject().put(KEY, cmd)
        }

        fun isSetReelTypeCmd(json: JSONObject): Boolean {
            return json.has(KEY) && (json.optJSONObject(KEY)?.has("ReelType") == true)
        }

    }


    /**
     * True unless a "Setting" object exists whose "PowerSaving" is false or absent. For example,
     * {} gives true and {"Setting":{}} gives false.
     */
    fun isPowerSavingOn(): Boolean {
        val optJson = json.optJSONObject(KEY)
        return !(optJson != null && !optJson.optBoolean("PowerSaving"))
    }

    fun getReelType(): KeyChanged.ReelType {
        val optJson = json.optJSONObject(KEY)
        val str = optJson?.optString("ReelType")
        // The string must equal a ReelType constant name, as buildReelTypeCmd writes it through
        // name. FT100 is used only when there is no "Setting" object.
        return if (str != null) KeyChanged.ReelType.valueOf(str) else KeyChanged.ReelType.FT100
    }

}
