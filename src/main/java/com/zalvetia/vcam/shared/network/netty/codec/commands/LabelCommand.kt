/*
 * Builds a label apply command carrying LabelData. It also reads the current label text, CurLabel,
 * from a received "Label" message.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class LabelCommand(val msg: JSONObject) {
    companion object {
        const val KEY = "Label"

        fun match(msg: JSONObject): Boolean {
            return msg.has(KEY)
        }

        fun build(content: String): LabelCommand {
            val msg = JSONObject()
            val inst = JSONObject()
            msg.put(KEY, inst)
            inst.put("Instruction", "apply")
            inst.put("LabelData", content)

            return LabelCommand(msg)
        }
    }

    fun getCurrOsd(): String {
        // Returns "" when CurLabel is absent. getJSONObject still throws if KEY is missing or is
        // not an object.
        if (msg.getJSONObject(KEY).has("CurLabel")) {
            return msg.getJSONObject(KEY).getString("CurLabel")
        }

        return ""
    }
}
