/*
 * Reads one key event from a "KeypadState" message: the key code and whether it is pressed.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class KeypadState(val json: JSONObject) {
    companion object {
        const val TAG = "KeypadState"
        const val KEY = "KeypadState"

        fun match(json: JSONObject): Boolean {
            return json.has(KEY)
        }
    }

    fun keyCode(): String {
        // Call match first, because getJSONObject throws without KEY. A missing Code or Pressed
        // falls back to a default instead.
        return json.getJSONObject(KEY).optString("Code", "");
    }

    fun pressed(): Boolean {
        return json.getJSONObject(KEY).optBoolean("Pressed", false);
    }
}
