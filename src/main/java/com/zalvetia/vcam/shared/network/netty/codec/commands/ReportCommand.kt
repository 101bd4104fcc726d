/*
 * Wraps a message whose "Report" object carries either a "TimeStamp" or a "Delay" integer. Each
 * builder makes one kind, and the readers tell the kinds apart and pull out the value.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class ReportCommand(val json: JSONObject) {

    companion object {
        const val KEY = "Report"

        fun buildTimeStampReport(timeStamp: Int): ReportCommand {
            val report = JSONObject()
                .put("TimeStamp", timeStamp)
            val json = JSONObject()
                .put(KEY, report)
            return ReportCommand(json)
        }

        fun buildDelayReport(delay: Int): ReportCommand {
            val report = JSONObject()
                .put("Delay", delay)
            val json = JSONObject()
                .put(KEY, report)
            return ReportCommand(json)
        }

        /**
         * This check is static so that a raw incoming message can be classified before it is
         * wrapped. getJSONObject needs "Report" to be an object.
         */
        fun isDelayReport(json: JSONObject): Boolean {
            return json.has(KEY) &&
                    (json.getJSONObject(KEY).has("Delay"))
        }

    }

    fun isTimeStampReport(): Boolean {
        return json.has(KEY) && (json.getJSONObject(KEY).has("TimeStamp"))
    }

    /**
     * This throws when "TimeStamp" is absent, so call isTimeStampReport first. getDelay instead
     * returns -1 when "Delay" is absent.
     */
    fun getTimeStamp(): Int {
        return json.getJSONObject(KEY).getInt("TimeStamp")
    }

    fun getDelay(): Int {
        return json.getJSONObject(KEY).optInt("Delay", -1)
    }

}
