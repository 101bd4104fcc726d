/*
 * Builds and reads "CaptureImage" messages. A start command carries an Action and a target Path,
 * while replies put a plain status string under the same KEY.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class ImgCapCommand(val json: JSONObject) {
    companion object {
        const val KEY = "CaptureImage"


        fun isStart(json: JSONObject): Boolean {
            val obj = json.optJSONObject(KEY)

            // optJSONObject returns null for a missing or string value, so replies from
            // buildStartOKRes or buildErrorRes never count as a start.
            return "Start" == obj?.optString("Action");
        }

        fun buildStartCmd(path: String): ImgCapCommand {
            val cmd = JSONObject()
            cmd.put("Action", "Start")
            cmd.put("Path", path)

            val json = JSONObject()

            json.put(KEY, cmd)

            return ImgCapCommand(json)
        }

        fun buildStartOKRes(): JSONObject {
            val json = JSONObject()
            json.put(KEY, "SnapSuccess")
            return json;
        }

        fun buildErrorRes(error: String): JSONObject {
            val json = JSONObject()
            json.put(KEY, error)
            return json;
        }
    }


    fun getPath(): String {
        val obj = json.optJSONObject(KEY)
        // Returns an empty string when KEY or Path is absent.
        return obj?.optString("Path") ?: ""
    }
}
