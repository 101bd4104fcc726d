/*
 * Carries storage details as a "StorageInfo" array of drive entries holding DriverType, TotalSpace
 * and RemainSpace. build produces this array, and the instance readers look up the first entry
 * whose DriverType is "USB". buildQueryCmd produces the "Get" request instead, and match accepts
 * either shape.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONArray
import org.json.JSONObject

class StorageCommand(
    val msg: JSONObject
) {

    companion object {
        const val TAG = "StorageCommand"
        const val KEY = "StorageInfo"

        // 检查json是否为 StorageCommand 类型
        fun match(msg: JSONObject): Boolean {
            return msg.has(KEY)
        }

        fun buildQueryCmd(): JSONObject {
            return JSONObject().put(KEY, "Get")
        }

        /**
         * @param storages
         *  Triple<DriverType, TotalSpace, RemainSpace>
         *      DriverType : String
         *      TotalSpace : Long
         *      RemainSpace: Long
         *
         */
        fun build(storages: List<Triple<String, Long, Long>>): StorageCommand {
            // Each Triple becomes one object in list order. For example, ("USB", 64000, 12000)
            // gives {"DriverType":"USB","TotalSpace":64000,"RemainSpace":12000}.
            val sList = JSONArray()
            for (s in storages) {
                sList.put(
                    JSONObject()
                        .put("DriverType", s.first)
                        .put("TotalSpace", s.second)
                        .put("RemainSpace", s.third)
                )
            }
            val json = JSONObject().put(KEY, sList)
            return StorageCommand(json)
        }

    }

    /**
     * The readers call getJSONArray, so they need the array form that build produces and throw on
     * the "Get" query form.
     */
    fun hasUSB(): Boolean {
        val list = msg.getJSONArray(KEY)
        for (i in 0 until list.length()) {
            val o = (list[i] as JSONObject)
            if (o.getString("DriverType").equals("USB")) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first USB entry's RemainSpace, or 0 when that field is missing or no USB entry
     * exists. getTotalSpace works the same way for TotalSpace.
     */
    fun getRemainingSpace(): Long {
        val list = msg.getJSONArray(KEY)
        for (i in 0 until list.length()) {
            val o = (list[i] as JSONObject)
            if (o.getString("DriverType").equals("USB")) {
                return o.optLong("RemainSpace", 0)
            }
        }
        return 0
    }


    fun getTotalSpace(): Long {
        val list = msg.getJSONArray(KEY)
        for (i in 0 until list.length()) {
            val o = (list[i] as JSONObject)
            if (o.getString("DriverType").equals("USB")) {
                return o.optLong("TotalSpace", 0)
            }
        }
        return 0
    }


}
