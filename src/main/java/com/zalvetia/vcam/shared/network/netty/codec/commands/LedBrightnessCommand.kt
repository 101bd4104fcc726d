/*
 * Builds and reads "LedBrightness" messages in three shapes. A set command carries the level as a
 * bare integer under key. A reply wraps it as Level, and a status reply wraps Status as "Standby"
 * or "Active". The is* checks tell the two replies apart by which inner field exists.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class LedBrightnessCommand(val jsonObject: JSONObject) {
    companion object {
        const val key = "LedBrightness"

        fun createCommand(lightLevel: Int): JSONObject {
            val command = JSONObject()
            command.put(key, lightLevel)
            return command
        }

        fun createCommandStatusRes(paused: Boolean): JSONObject {

            val level = JSONObject()
            level.put("Status", if (paused) "Standby" else "Active")

            val wrapper = JSONObject()
            wrapper.put(key, level)

            return wrapper
        }

        fun createCommandRes(level: Int): JSONObject {

            val levelObj = JSONObject()
            levelObj.put("Level", level)

            val wrapper = JSONObject()
            wrapper.put(key, levelObj)

            return wrapper
        }

        fun isLedCommandRes(json: JSONObject): Boolean {
            return json.has(key) && json.optJSONObject(key)?.has("Level") == true
        }

        fun isLedStatusCommandRes(json: JSONObject): Boolean {
            return json.has(key) && json.optJSONObject(key)?.has("Status") == true
        }

        fun isPaused(json: JSONObject): Boolean {
            val obj = json.optJSONObject(key)
            // Any value other than "Standby", including a missing Status, counts as not paused.
            return "Standby" == obj?.optString("Status")

        }
    }

    fun check(): Boolean {
        return jsonObject.has(key)
    }


    fun getLevel(): Int {
        // A Level reply falls back to 10 when Level cannot be read as an int. Otherwise the bare
        // integer of a set command is read, and getInt throws for a Status reply.
        return if (isLedCommandRes(jsonObject)) {
            jsonObject.getJSONObject(key).optInt("Level", 10)
        } else {
            jsonObject.getInt(key)
        }
    }
}
