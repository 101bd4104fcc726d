/*
 * Parses and builds the recording-duration setting under the key "RecordingDuration". Values are
 * limited to "15", "30" and "60", and "Unlimited" is accepted but always answered as "60".
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class RecordingDurationCommand {
    companion object {
        const val KEY = "RecordingDuration"
        private const val VALUE_UNLIMITED = "Unlimited"
        const val VALUE_15 = "15"
        const val VALUE_30 = "30"
        const val VALUE_60 = "60"
        const val VALUE_GET = "Get"

        fun getValue(json: JSONObject): String? {
            // Returns null when the key is absent, so callers can tell "not present" apart from an
            // empty value.
            if (!json.has(KEY)) return null
            return json.optString(KEY)
        }

        fun normalize(value: String?): String? {
            // For example, "Unlimited" becomes "60", while "Get", "45" and null become null.
            return when (value) {
                VALUE_15 -> VALUE_15
                VALUE_30 -> VALUE_30
                VALUE_60, VALUE_UNLIMITED -> VALUE_60
                else -> null
            }
        }

        fun buildResponse(duration: String): JSONObject {
            val json = JSONObject()
            // Unsupported input, including "Get", is answered as "60".
            json.put(KEY, normalize(duration) ?: VALUE_60)
            return json
        }
    }
}
