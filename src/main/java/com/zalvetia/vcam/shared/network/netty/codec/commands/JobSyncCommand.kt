/*
 * Builds and reads two job-name messages. A CreateJob command sets a job name, and a
 * SyncSelectedJob reply reports the selected one. Both wrap a single JobName field, and getJobName
 * reads whichever of the two is present.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class JobSyncCommand(val json: JSONObject) {
    companion object {
        const val KEY_SYNC = "SyncSelectedJob"
        const val KEY_SET = "CreateJob"

        fun isJobSyncRes(json: JSONObject): Boolean {
            val obj = json.optJSONObject(KEY_SYNC)
            val str = obj?.optString("JobName")
            // optString returns an empty string rather than null for a missing JobName, so this is
            // true whenever the KEY_SYNC object exists.
            return str != null;
        }

        fun isJobSetCmd(json: JSONObject): Boolean {
            val obj = json.optJSONObject(KEY_SET)
            val str = obj?.optString("JobName")
            return str != null;
        }

        fun buildJobSyncRes(name: String): JSONObject {
            val json = JSONObject();
            val jsonInner = JSONObject()
            jsonInner.put("JobName", name)
            json.put(KEY_SYNC, jsonInner)
            return json
        }

        fun buildSetJobNameCmd(name: String): JSONObject {
            val json = JSONObject();
            val jsonInner = JSONObject()
            jsonInner.put("JobName", name)
            json.put(KEY_SET, jsonInner)
            return json
        }
    }

    fun getJobName(): String {
        // A message counted as CreateJob takes precedence. Otherwise KEY_SYNC is read, and the
        // getters throw if it or its JobName is missing.
        if (isJobSetCmd(json)) {
            return json.getJSONObject(KEY_SET).getString("JobName")
        }
        else {
            return json.getJSONObject(KEY_SYNC).getString("JobName")
        }
    }
}
