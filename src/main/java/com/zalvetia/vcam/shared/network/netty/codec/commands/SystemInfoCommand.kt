/*
 * Builds and reads the "SystemInfo" exchange. buildQueryCmd sends {"SystemInfo":"Get"}, buildRes
 * answers with a nested object of device details, and the getters read that object, falling back
 * to defaults for missing fields.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub
import org.json.JSONObject

class SystemInfoCommand(val jsonObject: JSONObject) {

    companion object {
        private const val KEY = "SystemInfo"

        fun isCommand(msg: JSONObject): Boolean {
            return msg.has(KEY)
        }

        fun buildQueryCmd(): JSONObject {
            return JSONObject().put(KEY, "Get")
        }

        /**
         * ClientNum is a snapshot of the StreamHub stream count taken when the reply is built.
         * SupportTcpVideo is always written as true.
         */
        fun buildRes(
            serialNo: String, version: String, buildTime: Long,
            hasUSB: Boolean,
            supportOTA: Boolean,
            supportUpdate: Boolean,
        ): SystemInfoCommand {
            val rs = JSONObject()
                .put("SerialNo", serialNo)
                .put("Version", version)
                .put("BuildTime", buildTime)
                .put("SupportOTA", supportOTA)
                .put("SupportDriveUpdate", supportUpdate)
                .put("SupportTcpVideo", true)
                .put("ClientNum", StreamHub.GetStreams().size)
                .put("USBMemoryStick", if (hasUSB) "Inserted" else "Removed")


            val rsWrapper = JSONObject().put("SystemInfo", rs)
            return SystemInfoCommand(rsWrapper)

        }

    }

    /**
     * Every getter calls getJSONObject, so it needs the nested reply form and throws on the "Get"
     * query. Missing fields give -1 here, "N / A" for SerialNo and "" for Version.
     */
    fun getClientNum() = jsonObject.getJSONObject(KEY).optInt("ClientNum", -1)

    fun getSerialNo(): String {
        return jsonObject
            .getJSONObject(KEY)
            .optString("SerialNo", "N / A")
    }

    fun getFirmwareVersion(): String {
        return jsonObject
            .getJSONObject(KEY)
            .optString("Version", "")
    }

    /**
     * The has check makes an absent flag read as false instead of throwing. supportUpdate reads
     * the "SupportDriveUpdate" key that buildRes fills from its supportUpdate argument.
     */
    fun supportOTA(): Boolean {
        val json = jsonObject.getJSONObject(KEY)
        return json.has("SupportOTA")
                && json.getBoolean("SupportOTA")
    }

    fun supportUpdate(): Boolean {
        val json = jsonObject.getJSONObject(KEY)
        return json.has("SupportDriveUpdate")
                && json.getBoolean("SupportDriveUpdate")
    }

    fun supportTcpVideo(): Boolean {
        val json = jsonObject.getJSONObject(KEY)
        return json.has("SupportTcpVideo")
                && json.getBoolean("SupportTcpVideo")
    }
}
