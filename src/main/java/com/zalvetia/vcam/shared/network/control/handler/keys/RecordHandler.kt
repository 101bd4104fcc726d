/*
 * Handles recording, mute and snapshot commands for one device, forwarding each to the shared
 * machine under this handler's deviceId. Machine exceptions become error replies. Messages are
 * tested in a fixed order, and the first match returns. A flag remembers whether this handler
 * started a recording, so release can stop one it left running.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys

import android.util.Log

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.ImgCapCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.RecordCommand

import org.json.JSONObject

class RecordHandler(
    val deviceId: String,
    val machine: SharedMachine,
) : KeyHandler {

    companion object {
        private const val TAG = "RecordHandler"

        /**
         * Builds the state reply from the machine's recording flag, size and length; it lives in
         * the companion so it can be called without a handler instance.
         */
        fun responseToRecordingState(machine: SharedMachine): JSONObject {
            return RecordCommand.buildStateRes(
                machine.isRecording,
                machine.recordVideoSize,
                machine.recordVideoLen
            )
        }
    }

    //region # Fields
    private var mStartRecording = false
    //endregion

    override fun keyNames(): Array<String> = arrayOf("Record", "CaptureImage")

    override fun handle(msg: JSONObject): JSONObject? {
        if (RecordCommand.isStart(msg)) {
            val cmd = RecordCommand(msg)
            return try {
                machine.startRecord(
                    cmd.getPath(),
                    cmd.getAudioUrl(),
                    deviceId
                )
                // The flag is set only after startRecord returns without throwing, so a failed
                // start never makes release attempt a stop.
                mStartRecording = true
                RecordCommand.buildStartOKRes()
            } catch (e: Exception) {
                RecordCommand.buildErrorRes(e.message ?: "Error!")
            }
        }

        if (RecordCommand.isStop(msg)) {
            return try {
                machine.stopRecord(deviceId, false)
                // Cleared only after a successful stop; if stopRecord throws, the flag stays true
                // and release will try again.
                mStartRecording = false
                RecordCommand.buildStopOKRes()
            } catch (e: Exception) {
                RecordCommand.buildErrorRes(e.message ?: "Error!")
            }
        }

        if (RecordCommand.isPause(msg)) {
            // Pause and resume send no reply, and any exception they raise reaches the caller
            // instead of becoming an error reply.
            machine.pauseRecord()
            return null
        }

        if (RecordCommand.isResume(msg)) {
            machine.resumeRecord()
            return null
        }

        if (RecordCommand.isMute(msg)) {
            try {
                machine.muteRecord(deviceId, true)
            } catch (e: Exception) {
                return RecordCommand.buildErrorRes(e.message ?: "Error!")
            }
            // A successful mute or unmute returns null; only a failure produces a reply.
            return null
        }

        if (RecordCommand.isUnmute(msg)) {
            try {
                machine.muteRecord(deviceId, false)
            } catch (e: Exception) {
                return RecordCommand.buildErrorRes(e.message ?: "Error!")
            }
            return null
        }

        // Image capture reaches this handler through the "CaptureImage" key and reuses the same
        // deviceId.
        if (ImgCapCommand.isStart(msg)) {
            val cmd = ImgCapCommand(msg)
            return try {
                machine.takeSnapshot(cmd.getPath(), deviceId)
                ImgCapCommand.buildStartOKRes()
            } catch (e: Exception) {
                ImgCapCommand.buildErrorRes(e.message ?: "Error!")
            }
        }

        // A message matching none of the checks gets no reply.
        return null
    }

    /**
     * Stops only a recording this handler started; a failure is logged rather than thrown, so
     * release always completes.
     */
    override fun release() {
        if (mStartRecording) {
            try {
                machine.stopRecord(deviceId, false)
            } catch (e: Exception) {
                Log.e(TAG, "Stop record failed.", e)
            }
        }
    }
}
