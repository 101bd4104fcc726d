package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.DisplayDefsCommand

import org.json.JSONObject

/**
 * Replaces the machine's default display settings (hue, luminance, saturation and the red, green
 * and blue levels) with the command's values, converted to floats. It then refreshes the video
 * render parameters and replies with the values the machine now holds.
 */
class DisplayDefsHandlers(val machine: SharedMachine) : KeyHandler {
    override fun keyNames(): Array<String> {
        return arrayOf("DisplayDefs")
    }

    override fun handle(msg: JSONObject): JSONObject? {
        val cmd: DisplayDefsCommand = DisplayDefsCommand(msg)
        machine.displayHueDefault = cmd.hue.toFloat()
        machine.displayLuminanceDefault = cmd.luminance.toFloat()
        machine.displaySaturationDefault = cmd.saturation.toFloat()
        machine.displayRedDefault = cmd.red.toFloat()
        machine.displayGreenDefault = cmd.green.toFloat()
        machine.displayBlueDefault = cmd.blue.toFloat()
        // The refresh comes after all six fields are set, so rendering picks up the full new set
        // at once.
        machine.refreshVideoRenderParameters()
        // Values are read back from the machine, not the command, and passed in the order hue,
        // saturation, luminance, red, green, blue.
        val response: JSONObject = DisplayDefsCommand.buildResponse(
            machine.displayHueDefault,
            machine.displaySaturationDefault,
            machine.displayLuminanceDefault,
            machine.displayRedDefault,
            machine.displayGreenDefault,
            machine.displayBlueDefault
        )
        return response
    }

    override fun release() {
    }
}
