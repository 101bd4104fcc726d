/*
 * Wraps an "Encode" JSON message that sets the record stream's resolution, frame rate and optional
 * quality, builds such messages, and reads their values back. The readers normalise loosely: an
 * unknown resolution becomes 1080, and any frame rate other than the integer 15 becomes 30.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class EncodeCommand(val json: JSONObject) {
    val resolution: Int
        get() {
            // Any other Resolution string, such as "1440P", yields 1080. A missing Resolution
            // makes get throw instead.
            return if ("480P" == json.getJSONObject(KEY).get("Resolution")) {
                480
            } else if ("720P" == json.getJSONObject(KEY).get("Resolution")) {
                720
            } else {
                1080
            }
        }

    val fps: Int
        get() {
            val o = json.getJSONObject(KEY).get("FrameRate")

            // Only a value stored as an Int 15 gives 15. The string "15", 24 or 60 all give 30.
            if (o is Int) {
                if (15 == o) {
                    return 15
                }
            }

            return 30
        }

    val quality: Int?
        get() {
            return if (json.getJSONObject(KEY).has("Quality")) {
                json.getJSONObject(KEY).getInt("Quality")
            } else {
                null
            }
        }

    companion object {
        const val KEY = "Encode"

        /**
         * Both Instruction and Stream must be present. getString throws if either one is missing.
         */
        fun check(msg: JSONObject): Boolean {

            if (msg.has(KEY)) {
                val encode = msg.getJSONObject(KEY)

                return "Set" == encode.getString("Instruction")
                        && "Record" == encode.getString("Stream")
            }

            return false
        }

        fun buildCommand(height: Int, fps: Int, quality: Int? = null): JSONObject {
            // A height of 600 falls through to "1080P", so building and reading back round-trip
            // only for 480, 720 and 1080.
            val resoStr = when (height) {
                480 -> "480P"
                720 -> "720P"
                else -> "1080P"
            }

            val cmdJson = JSONObject()
            val encode = JSONObject()
            encode.put("FrameRate", fps)
            encode.put("Instruction", "Set")
            encode.put("Stream", "Record")
            encode.put("Resolution", resoStr)

            if (quality != null) {
                encode.put("Quality", quality)
            }

            cmdJson.put(KEY, encode)
            return cmdJson
        }

    }
}
