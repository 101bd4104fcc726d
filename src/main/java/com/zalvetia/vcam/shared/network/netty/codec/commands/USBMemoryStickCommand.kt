/*
 * Encodes and recognises "USBMemoryStick" notices on two sub-keys: "Status" (Inserted or Removed)
 * and "File" (Closing, Closed or NotClosed). Each build method has a matching predicate that
 * compares the same sub-key value.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class USBMemoryStickCommand {

    companion object {

        const val KEY = "USBMemoryStick"

        /**
         * When "USBMemoryStick" is missing or not an object, optJSONObject yields null and the
         * comparison is false. So every predicate returns false instead of throwing.
         */
        fun isClosing(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("File") == "Closing"
        }

        fun isClosed(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("File") == "Closed"
        }

        fun isNotClosed(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("File") == "NotClosed"
        }

        fun isInserted(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("Status") == "Inserted"
        }

        fun isRemoved(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("Status") == "Removed"
        }

        fun buildInserted(): JSONObject {

            val cmd = JSONObject().put("Status", "Inserted")
            return JSONObject().put(KEY, cmd)
        }

        fun buildRemoved(): JSONObject {
            val cmd = JSONObject().put("Status", "Removed")
            return JSONObject().put(KEY, cmd)
        }

        fun buildClosingRs(): JSONObject {
            val cmd = JSONObject().put("File", "Closing")
            return JSONObject().put(KEY, cmd)
        }

        /**
         * One call reports the outcome. ok writes "Closed", which isClosed detects, and otherwise
         * "NotClosed" is written for isNotClosed.
         */
        fun buildClosedRs(ok: Boolean): JSONObject {
            val cmd = JSONObject()
            if (ok)
                cmd.put("File", "Closed")
            else
                cmd.put("File", "NotClosed")
            return JSONObject().put(KEY, cmd)
        }
    }

}
