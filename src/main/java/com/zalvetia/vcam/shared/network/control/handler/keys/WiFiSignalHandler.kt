/*
 * Reports the Wi-Fi signal strength the machine measures for this handler's client IP, in reply to
 * a "Get" request.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler

import org.json.JSONObject

class WiFiSignalHandler(
    private val clientIp: String,
    private val machine: SharedMachine,
) : KeyHandler {

    override fun keyNames(): Array<String> = arrayOf("WiFiSignal")

    override fun handle(json: JSONObject): JSONObject? {
        val cmd = json.optString("WiFiSignal")
        // Matching ignores case; any other value, including a missing key for which optString
        // gives an empty string, gets no reply.
        if (!cmd.equals("Get", ignoreCase = true)) return null

        val rssi = machine.getWiFiSignalRSSI(clientIp)
        // RSSI counts as available only within -127..0; for example, -60 yields Available true
        // with RSSI -60, while 5 yields Available false and no RSSI field.
        val wifiObj = JSONObject().put("Available", rssi in -127..0)
        if (rssi in -127..0) {
            wifiObj.put("RSSI", rssi)
        }
        return JSONObject().put("WiFiSignal", wifiObj)
    }

    override fun release() = Unit
}
