/*
 * Reads or sets the machine's recording duration and always replies with the value the machine
 * holds afterwards.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.RecordingDurationCommand

import org.json.JSONObject

class RecordingDurationHandler(val machine: SharedMachine) : KeyHandler {

    override fun keyNames(): Array<String> = arrayOf("RecordingDuration")

    override fun handle(msg: JSONObject): JSONObject? {
        // A message without a readable value gets no reply at all.
        val value = RecordingDurationCommand.getValue(msg) ?: return null
        if (value == "Get") {
            return RecordingDurationCommand.buildResponse(machine.recordingDuration)
        }

        // A null from normalize means the value was rejected: the stored duration stays as it was,
        // and the reply still reports the current value.
        val next = RecordingDurationCommand.normalize(value)
        if (next != null) {
            machine.recordingDuration = next
        }
        return RecordingDurationCommand.buildResponse(machine.recordingDuration)
    }

    override fun release() = Unit
}
