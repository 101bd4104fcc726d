/*
 * Reads camera encoding settings from a nested CameraInfo object; nothing here builds that
 * message, and isCommand only tests for the key.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class CameraInfoCommand(val json: JSONObject) {

    fun getSnapEncode(): String {
        return json.optJSONObject(KEY).optString("SnapEncode", "")
    }

    fun getVideoEncode(): String {
        return json.getJSONObject(KEY).optString("VideoEncode", "")
    }

    fun getVideoEncodeFPS(): Int {
        return json.getJSONObject(KEY).optInt("VideoEncodeFPS", -1)
    }

    fun getVideoFormat(): String {
        return json.getJSONObject(KEY).optString("VideoFormat", "")
    }

    fun getVideoQuality(): Int {
        // A missing quality reads as 5, while a missing frame rate reads as -1 and missing strings
        // as empty.
        return json.getJSONObject(KEY).optInt("VideoEncodeQuality", 5)
    }

    companion object {
        const val KEY: String = "CameraInfo"

        fun isCommand(msg: JSONObject): Boolean {
            return msg.has(KEY)
        }
    }
}
