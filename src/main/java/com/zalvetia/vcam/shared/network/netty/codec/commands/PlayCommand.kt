/*
 * Static builders for playback requests, each returning a single-key JSONObject. They cover
 * choosing a job's file to play, sending a control word, and seeking to a position.
 */
package com.zalvetia.vcam.shared.network.netty.codec.commands

import org.json.JSONObject

class PlayCommand {

    companion object {
        private const val JSON_KEY_PLAYBACK = "PlayBack"
        private const val JSON_KEY_PLAYCTRL = "PlayCtrl"
        private const val JSON_KEY_PLAYSEEK = "PlaySeek"

        fun playBack(jobName: String, fileName: String): JSONObject {
            val childPlayBack = JSONObject()
            childPlayBack.put("JobName", jobName)
            childPlayBack.put("FileName", fileName)
            // Produces {"PlayBack":{"JobName":…,"FileName":…}}.
            return JSONObject().put(JSON_KEY_PLAYBACK, childPlayBack)
        }

        fun playCtrl(command: String): JSONObject {
            return JSONObject().put(JSON_KEY_PLAYCTRL, command)
        }

        fun playSeek(position: Long): JSONObject {
            return JSONObject().put(JSON_KEY_PLAYSEEK, position)
        }
    }
}
