/*
 * Holds six display adjustment values under DisplayDefs; buildResponse writes them and the
 * constructor reads them back under the same lowercase keys.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class DisplayDefsCommand(val json: JSONObject){

    /**
     * Each value is read once at construction; a missing DisplayDefs object or key, or a
     * non-numeric value, yields 0.0.
     */
    val hue: Double = json.optJSONObject(KEY)?.optDouble("hue", 0.0) ?: 0.0
    val saturation: Double = json.optJSONObject(KEY)?.optDouble("saturation", 0.0) ?: 0.0
    val luminance: Double = json.optJSONObject(KEY)?.optDouble("luminance", 0.0) ?: 0.0
    val red: Double = json.optJSONObject(KEY)?.optDouble("red", 0.0) ?: 0.0
    val green: Double = json.optJSONObject(KEY)?.optDouble("green", 0.0) ?: 0.0
    val blue: Double = json.optJSONObject(KEY)?.optDouble("blue", 0.0) ?: 0.0

    companion object{
        const val KEY = "DisplayDefs"

        fun buildResponse(hue: Float, saturation: Float, luminance: Float, red: Float, green: Float, blue: Float): JSONObject {

            val obj = JSONObject()

            val inner = JSONObject()
            // Keys must stay identical to the ones read in the properties above, or the reader
            // falls back to 0.0.
            inner.put("hue", hue)
            inner.put("saturation", saturation)
            inner.put("luminance", luminance)
            inner.put("red", red)
            inner.put("green", green)
            inner.put("blue", blue)

            obj.put(KEY, inner)

            return obj
        }

    }
}
