/*
 * Builds and reads JSON messages with one top-level "Update" key. Start requests, progress reports
 * and the check request store an object under that key, and the check request stores a plain
 * string. The two predicates sort an incoming object before it is wrapped. The getters read the
 * "Update" object again on every access. status and progress use getJSONObject, so they throw when
 * the key is missing or holds a string.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

/**
 * Wraps an "Update" command: start requests (by URL or by file name),
 * progress reports and the result of an update file check.
 */
class UpdateCommand(val json: JSONObject) {
    companion object {
        const val KEY = "Update"

        /**
         * True only when "Update" is an object containing "Progress"; a string value such as the
         * check request yields false.
         */
        fun isUpdateCmdProgress(json: JSONObject): Boolean {
            return json.has(KEY) && json.optJSONObject(KEY)?.has("Progress") == true
        }

        fun isUpdateCmdRes(json: JSONObject): Boolean {
            return json.has(KEY) && json.optJSONObject(KEY)?.has("Status") == true
        }

        fun buildAppUpdateCmd(url: String, fileSize: Long): UpdateCommand {
            val update = JSONObject()
            update.put("Instruction", "Start")
            update.put("Url", url)
            update.put("FileSize", fileSize)

            val rs = JSONObject()
            rs.put(KEY, update)
            return UpdateCommand(rs)
        }

        /**
         * Unlike the two-argument buildAppUpdateCmd, this one sends "Size" instead of "FileSize"
         * and adds an "Offset" and a "Properties" string.
         */
        fun buildAppUpdateCmd(
            url: String,
            size: Long,
            offset: Long,
            properties: String
        ): UpdateCommand {
            val cmd = JSONObject()
            cmd.put("Instruction", "Start")
            cmd.put("Url", url)
            cmd.put("Size", size)
            cmd.put("Offset", offset)
            cmd.put("Properties", properties)

            val rs = JSONObject()
            rs.put(KEY, cmd)
            return UpdateCommand(rs)
        }

        /**
         * Sorts progress into three cases: 150 becomes 100 with "Success", 42 keeps 42 and the
         * given status, and -5 becomes -1 with "Failed".
         */
        fun buildProgressUpdate(progress: Int, status: String): UpdateCommand {
            val progressCmd = JSONObject()
            val rs = JSONObject()
            if (progress >= 100) {
                progressCmd.put("Progress", 100)
                progressCmd.put("Status", "Success")
            } else if (progress >= 0) {
                progressCmd.put("Progress", progress)
                progressCmd.put("Status", status)
            } else {
                progressCmd.put("Progress", -1)
                progressCmd.put("Status", "Failed")
            }

            rs.put(KEY, progressCmd)
            return UpdateCommand(rs)
        }

        fun buildCheckCmd(): JSONObject {
            val checkCmd = JSONObject()
            checkCmd.put(KEY, "Check update file")
            return checkCmd
        }

        fun buildUsbUpdateCmd(fileName: String): JSONObject {
            val updateCmd = JSONObject()
            updateCmd.put("Instruction", "Start")
            updateCmd.put("FileName", fileName)

            val rs = JSONObject()
            rs.put(KEY, updateCmd)
            return rs
        }
    }


    /**
     * Collects the "FileName" entries of "Files" only when Status is "Update file exist"; any
     * other status or a missing array gives an empty list, and items that are not objects are
     * skipped.
     */
    val updateFileList: List<String> get() {
        val rs = mutableListOf<String>()
        val update = json.optJSONObject(KEY)
        if (update != null && update.optString("Status") == "Update file exist") {
            val files = json.optJSONObject(KEY)?.optJSONArray("Files") ?: return listOf()
            for (i in 0 until files.length()) {
                val j = files.optJSONObject(i) ?: continue
                val fe = j.optString("FileName") ?: continue
                rs.add(fe)
            }
        }
        return rs.toList()
    }

    val status: String get() = json.getJSONObject(KEY).optString("Status", "")

    val progress: Int get() {
        val cmd = json.getJSONObject(KEY)
        return cmd.optInt("Progress", -1)
    }

}
