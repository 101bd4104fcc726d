/*
 * Answers battery queries. handle returns the reply that BatteryCommand builds from the shared
 * machine when the message is a query, and null for any other message. The handler holds nothing,
 * so release has nothing to free.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.BatteryCommand

import org.json.JSONObject

class BatteryHandler(val machine: SharedMachine) : KeyHandler {
    override fun keyNames() = arrayOf("Battery")

    override fun handle(json: JSONObject): JSONObject? {
        val resJson = if (BatteryCommand.isQueryCmd(json)) {
            responseToBatteryGet(machine)
        } else {
            null
        }
        return resJson
    }

    override fun release() {

    }

    fun responseToBatteryGet(m: SharedMachine): JSONObject {
        return BatteryCommand.buildBatteryQueryRes(m)
    }
}
