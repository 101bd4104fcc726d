/*
 * Starts a file copy on the shared machine using the source, destination and file list in the
 * message. The copy is tagged with the client id given at construction. handle returns null, so no
 * reply is sent at once.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.CopyCommand

import org.json.JSONObject

class CopyHandler(private val clientId: String, val machine: SharedMachine) : KeyHandler {
    companion object {
        //@formatter:off
        const val TAG         : String = "CopyHandler"
        //@formatter:on
    }

    override fun keyNames(): Array<String> {
        return arrayOf("Copy")
    }

    override fun handle(msg: JSONObject): JSONObject? {
        val cmd: CopyCommand = CopyCommand(msg)
        val from: String = cmd.getFrom()
        val to: String = cmd.getTo()
        val fileList = cmd.getFileList()
        machine.copyFiles(clientId, from, to, fileList)
        return null // do not response directly here
    }

    override fun release() {

    }
}
