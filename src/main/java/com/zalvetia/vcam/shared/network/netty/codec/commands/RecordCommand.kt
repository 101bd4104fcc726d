/*
 * Encodes and decodes recording-control JSON, in which the single key "Record" holds either a
 * plain string or a nested object. Plain strings carry pause, resume, stop, mute, unmute, success
 * and error replies. Objects carry a start request (Action, AudioUrl, Path) or a state reply
 * (Recording, VideoSize, VideoLen). The companion's is* predicates tell these shapes apart on raw
 * JSON. The instance accessors read fields from the object form and give fallback values when
 * "Record" is not an object.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class RecordCommand(val json: JSONObject) {
    companion object {
        const val KEY = "Record"

        /**
         * The receiver recognises this shape through isStart and reads it back with getAudioUrl
         * and getPath.
         */
        fun buildStartCommand(path: String, audioUrl: String): RecordCommand {
            val child = JSONObject()
            child.put("Action", "Start")
            child.put("AudioUrl", audioUrl)
            child.put("Path", path)
            val json = JSONObject()
            json.put(KEY, child)
            return RecordCommand(json)
        }

        fun buildPauseCommand(): RecordCommand {
            val json = JSONObject()
            json.put(KEY, "Pause")
            return RecordCommand(json)
        }

        fun buildResumeCommand(): RecordCommand {
            val json = JSONObject()
            json.put(KEY, "Resume")
            return RecordCommand(json)
        }

        fun buildStopCommand(): RecordCommand {
            val json = JSONObject()
            json.put(KEY, "Stop")
            return RecordCommand(json)
        }

        /**
         * Unlike the start, pause, resume and stop builders, the mute builders and the reply
         * builders return the raw JSONObject rather than a RecordCommand.
         */
        fun buildMuteCommand(): JSONObject {
            val json = JSONObject()
            json.put(KEY, "Mute")
            return json
        }

        fun buildUnmuteCommand(): JSONObject {
            val json = JSONObject()
            json.put(KEY, "Unmute")
            return json
        }

        fun buildErrorRes(mess: String): JSONObject {
            val json = JSONObject()
            json.put(KEY, mess)
            return json
        }

        fun buildStartOKRes(): JSONObject {
            val json = JSONObject()
            json.put(KEY, "StartSuccess")
            return json
        }

        fun buildStopOKRes(): JSONObject {
            val json = JSONObject()
            json.put(KEY, "StopSuccess")
            return json
        }

        /**
         * When recording is false, the size and len arguments are ignored and both values are sent
         * as -1.
         */
        fun buildStateRes(recording: Boolean, size: Long, len: Long): JSONObject {
            if (recording) {
                val record = JSONObject()
                record.put("Recording", true)
                record.put("VideoSize", size)
                record.put("VideoLen", len)
                val json = JSONObject()
                json.put(KEY, record)
                return json
            }else {
                val record = JSONObject()
                record.put("Recording", false)
                record.put("VideoSize", -1)
                record.put("VideoLen", -1)
                val json = JSONObject()
                json.put(KEY, record)
                return json
            }
        }

        fun isResume(json: JSONObject): Boolean {
            return json.optString(KEY) == "Resume"
        }

        fun isPause(json: JSONObject): Boolean {
            return json.optString(KEY) == "Pause"
        }

        /**
         * Start is the only request whose "Record" value is an object, so this checks its "Action"
         * field. The string-valued checks use optString on the whole value.
         */
        fun isStart(json: JSONObject): Boolean {
            return json.optJSONObject(KEY)?.optString("Action") == "Start"
        }

        fun isStartOK(json: JSONObject): Boolean {
            return json.optString(KEY) == "StartSuccess"
        }

        fun isStop(json: JSONObject): Boolean {
            return json.optString(KEY) == "Stop"
        }

        fun isStopOK(json: JSONObject): Boolean {
            return json.optString(KEY) == "StopSuccess"
        }

        fun isMute(json: JSONObject): Boolean {
            return json.optString(KEY) == "Mute"
        }

        fun isUnmute(json: JSONObject): Boolean {
            return json.optString(KEY) == "Unmute"
        }

        /**
         * Tells a state reply apart from a start request, because only the state object carries
         * "Recording".
         */
        fun isStateRes(json: JSONObject): Boolean {
            return json.has("Record") && (json.optJSONObject(KEY)?.has("Recording") ?: false)
        }
    }

    fun isRecording(): Boolean {
        // Returns false when "Record" is missing or is a plain string.
        return json.optJSONObject(KEY)?.optBoolean("Recording") ?: false
    }

    fun videoSize(): Long {
        // The -1 fallback applies only when "Record" is not an object. Inside an object without
        // "VideoSize", optLong gives 0.
        return json.optJSONObject(KEY)?.optLong("VideoSize") ?: -1
    }

    fun videoLen(): Long {
        return json.optJSONObject(KEY)?.optLong("VideoLen") ?: -1
    }

    fun getAudioUrl(): String {
        return json.optJSONObject(KEY)?.optString("AudioUrl") ?: ""
    }

    fun getPath(): String {
        return json.optJSONObject(KEY)?.optString("Path") ?: ""
    }
}
