/*
 * Applies OSD text settings to the machine's shared OSD state and answers with the resulting
 * state. Each message is parsed into a command whose type picks a branch. Update branches write
 * colors, and for date/distance also position and enabled fields. They then build the same reply
 * as the matching get branch, so a setter and its getter report the same view.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.OsdTextCommand
import com.zalvetia.vcam.shared.states.OsdState

import org.json.JSONObject

class OsdTextHandler(val machine: SharedMachine) : KeyHandler {

    override fun keyNames(): Array<String> = OsdTextCommand.getKEYs().toTypedArray()

    override fun handle(msg: JSONObject): JSONObject? {
        val cmd = OsdTextCommand(msg)

        when (cmd.type) {
            OsdTextCommand.Companion.CmdType.UpdateText -> {
                // The third argument pairs true with the text color and false with the background
                // color, for both OSD types.
                machine.getOsdState().setColor(OsdState.Type.Text, cmd.getColor(), true)
                machine.getOsdState().setColor(OsdState.Type.Text, cmd.getBackgroundColor(), false)
                return OsdTextCommand.respondOsdText(machine)
            }

            OsdTextCommand.Companion.CmdType.GetText -> {
                return OsdTextCommand.respondOsdText(machine)
            }

            OsdTextCommand.Companion.CmdType.UpdateDateDistance -> {
                machine.getOsdState().setColor(OsdState.Type.DateDistance, cmd.getColor(), true)
                machine.getOsdState().setColor(OsdState.Type.DateDistance, cmd.getBackgroundColor(), false)
                machine.getOsdState().setPosition(cmd.getPosition())
                // All three fields are cleared first, so enabledFields is the complete set rather
                // than an addition; for example, a list holding only Date leaves Time and Distance
                // off even if they were on before.
                machine.getOsdState().setEnabled(OsdState.Field.Date, false)
                machine.getOsdState().setEnabled(OsdState.Field.Time, false)
                machine.getOsdState().setEnabled(OsdState.Field.Distance, false)
                cmd.getEnabledFields().forEach { field ->
                    machine.getOsdState().setEnabled(field, true)
                }
                return OsdTextCommand.respondOsdDateTime(machine)
            }

            OsdTextCommand.Companion.CmdType.GetDateDistance -> {
                return OsdTextCommand.respondOsdDateTime(machine)
            }
        }
    }

    override fun release() = Unit
}
