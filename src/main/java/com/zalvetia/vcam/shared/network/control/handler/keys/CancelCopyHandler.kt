/*
 * Handles the CancelCopy key by asking the shared machine to cancel copying. It does this for any
 * message, null included, and replies with an empty JSON object.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler

import org.json.JSONObject

class CancelCopyHandler(private val sharedMachine: SharedMachine) : KeyHandler {
    companion object {
        const val KEY = "CancelCopy"
    }


    override fun keyNames(): Array<String> {
        return arrayOf(KEY)
    }

    override fun handle(msg: JSONObject?): JSONObject? {
        sharedMachine.cancelCopy()
        return JSONObject()
    }

    override fun release() {

    }
}
