/*
 * Builds and recognises "Fpga" messages for querying the FPGA version, replying with it, starting
 * an update and reporting update progress. Every message is one object under KEY. The static is*
 * checks tell the kinds apart by which field that inner object carries. The instance getters reuse
 * those checks and return null when the field is absent, so a caller can test the result instead
 * of the message kind.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class FpgaCommand(val jsonObject: JSONObject) {
    companion object {
        const val KEY = "Fpga"


        fun buildFpgaVersionResponse(v: Int): JSONObject {
            val cmd = JSONObject()
            val version = JSONObject()
            // The inner object is attached before it is filled. The outer object holds a reference
            // to it, so the version field still appears in the result.
            cmd.put(KEY, version)
            version.put("version", v)
            return cmd
        }

        fun buildUpdateCmd(): JSONObject {
            val cmd = JSONObject()
            val update = JSONObject()
            cmd.put(KEY, update)
            update.put("update", "start")
            return cmd
        }

        fun buildVersionQuery(): JSONObject {
            val cmd = JSONObject()
            val query = JSONObject()
            cmd.put(KEY, query)
            query.put("query", "version")
            return cmd
        }

        /**
         * This only tests that KEY exists. The is* checks then call getJSONObject, which throws if
         * KEY holds a value that is not an object.
         */
        fun check(json: JSONObject): Boolean {
            return json.has(KEY)
        }

        fun isVersionRes(json: JSONObject): Boolean {
            if (check(json)) {
                return json.getJSONObject(KEY).has("version")
            }

            return false
        }

        fun isQueryVersion(json: JSONObject): Boolean {
            if (check(json)) {
                val jobj = json.getJSONObject(KEY)
                // A query needs query equal to "version". A reply only needs a version field, so
                // the two are distinguished by field name.
                return jobj.has("query") && "version" == jobj.getString("query")
            }

            return false
        }

        fun isUpdateProgress(json: JSONObject): Boolean {
            if (check(json)) {
                return json.getJSONObject(KEY).has("progress")
            }

            return false
        }

        fun isUpdateCmd(json: JSONObject): Boolean {
            if (check(json)) {
                val jobj = json.getJSONObject(KEY)
                return jobj.has("update") && "start" == jobj.getString("update")
            }
            return false
        }


        fun buildFpgaProgrammingProgressResponse(precent: Int): JSONObject {
            val rs = JSONObject()
            val updateObj = JSONObject()
            rs.put(KEY, updateObj)

            // precent is written as given, and no range is enforced here.
            updateObj.put("progress", precent)

            return rs
        }
    }

    val versionNumber: Int?
        get() {

            if (isVersionRes(jsonObject)) {
                // getInt throws if version is present but not numeric.
                return jsonObject.getJSONObject(KEY).getInt("version")
            }

            return null
        }

    val updateProgress: Int?
        get() {

            if (isUpdateProgress(jsonObject)) {
                return jsonObject.getJSONObject(KEY).getInt("progress")
            }

            return null
        }

}
