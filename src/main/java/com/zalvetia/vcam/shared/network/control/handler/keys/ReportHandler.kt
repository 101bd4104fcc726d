/*
 * Answers a timestamp report from this device with the stream delay measured for it; all other
 * reports get no reply.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.ReportCommand
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub

import org.json.JSONObject

class ReportHandler(val deviceId: String) : KeyHandler {

    companion object {
        /**
         * Only tests for the presence of the "Report" key, not whether it is a timestamp report.
         */
        fun check(json: JSONObject): Boolean = json.has("Report")
    }

    override fun keyNames(): Array<String> = arrayOf("Report")

    override fun handle(msg: JSONObject): JSONObject? {
        val cmd = ReportCommand(msg)
        if (cmd.isTimeStampReport()) {
            val timeStamp = cmd.getTimeStamp()
            val delay = StreamHub.checkDelay(deviceId, timeStamp)
            // A negative delay from checkDelay produces no reply; only zero or positive delays are
            // sent back.
            if (delay >= 0) {
                return ReportCommand.buildDelayReport(delay).json
            }
        }

        return null
    }

    override fun release() = Unit
}
