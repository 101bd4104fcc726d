/*
 * Applies power saving mode and reel type to the machine, checking for the power saving command
 * first. Each reply echoes the value read back from the machine after the write.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.SettingCommand

import org.json.JSONObject

class SettingHandler(val machine: SharedMachine) : KeyHandler {

    override fun keyNames(): Array<String> = arrayOf("Setting")

    override fun handle(msg: JSONObject): JSONObject? {

        if (SettingCommand.isPowerSavingCmd(msg)) {
            val newPowerSavingStatus = SettingCommand(msg).isPowerSavingOn()
            machine.isPowerSavingMode = newPowerSavingStatus
            // The reply reads the property back rather than reusing the parsed value, so it
            // reflects what the machine kept.
            return SettingCommand.buildPowerSavingCmd(machine.isPowerSavingMode)
        }

        if (SettingCommand.isSetReelTypeCmd(msg)) {
            machine.reelType = SettingCommand(msg).getReelType()
            return SettingCommand.buildReelTypeCmd(machine.reelType)
        }

        // A setting matching neither command gets no reply.
        return null
    }

    override fun release() = Unit
}
