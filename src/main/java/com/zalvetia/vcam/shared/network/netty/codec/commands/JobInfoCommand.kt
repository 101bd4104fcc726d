/*
 * Encodes a job-list request as the string "SearchAll" under KEY. It reads the reply, where KEY
 * holds an object whose "Jobs" array lists the jobs.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONArray
import org.json.JSONObject

class JobInfoCommand(val jsonObject: JSONObject) {
    companion object {
        const val KEY = "JobInfo"
        fun isJobInfo(json: JSONObject): Boolean {
            return json.has(KEY)
        }

        fun isSearchAll(json: JSONObject): Boolean {
            if (json.has(KEY)) {
                // optString returns an object value as its text, so a reply never matches
                // "SearchAll".
                return "SearchAll" == json.optString(KEY);
            }
            return false;
        }


        fun searchAllCommand(): JSONObject {
            val command = JSONObject()

            command.put(KEY, "SearchAll")

            return command;
        }
    }


    fun checkRes(): JSONArray? {
        if (jsonObject.has(KEY)) {
            // getJSONObject throws when KEY holds the request string, so call this only on
            // replies.
            val obj = jsonObject.getJSONObject(KEY)

            if (obj.has("Jobs")) {
                return obj.getJSONArray("Jobs")
            }
        }


        return null
    }
}
