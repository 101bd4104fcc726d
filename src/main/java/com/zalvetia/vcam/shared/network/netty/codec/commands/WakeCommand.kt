/*
 * Builds and recognises a "Wake" message whose string value names the item; isLights is true only
 * when that string equals "Lights".
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class WakeCommand(val cmd: JSONObject) {
    companion object {
        const val KEY = "Wake"

        fun buildLights(): JSONObject {
            val cmd = JSONObject()
            cmd.put(KEY, "Lights")
            return cmd
        }
    }

    enum class Item {
        Lights
    }

    val isLights: Boolean get() = iS(Item.Lights)

    private fun iS(item: Item): Boolean {
        return cmd.optString(KEY) == item.name
    }
}
