/*
 * Carries auto-exposure on or off as a boolean stored directly under CameraAE, with no nested
 * object; isCmd only checks that the key exists.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class CameraAECommand(val json: JSONObject){

    fun isOn(): Boolean{
        return json.getBoolean(KEY)
    }

    companion object{
        const val KEY: String = "CameraAE"

        fun isCmd(json: JSONObject): Boolean{
            return json.has(KEY)
        }

        fun buildCmd(aeOn: Boolean): JSONObject{
            val json = JSONObject()
            json.put(KEY, aeOn)
            return json
        }


    }
}
