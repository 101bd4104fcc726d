/*
 * Holds JSON key strings as compile-time constants in a single companion object. Because they are
 * const, each value is inlined wherever it is used, so changing one takes effect only after every
 * user is recompiled. The blank lines only group related keys; nothing in the code links the
 * groups.
 */
package com.zalvetia.vcam.shared.network.netty.codec

class JsonKeys {
    companion object {
        /**
         * JSON object keys compare case-sensitively, so the exact spelling and capitals of each
         * value must match.
         */
        const val JSON_KEY_SystemInfo = "SystemInfo"
        const val JSON_KEY_CompanyName = "CompanyName"
        const val JSON_KEY_Model = "Model"
        const val JSON_KEY_SerialNo = "SerialNo"
        const val JSON_KEY_USBMemoryStick = "USBMemoryStick"

        const val JSON_KEY_JobInfo = "JobInfo"

        const val JSON_KEY_StorageInfo = "StorageInfo"
        const val JSON_KEY_CreateJob = "CreateJob"

        const val JSON_KEY_Battery = "Battery"
        const val JSON_KEY_WiFiSignal = "WiFiSignal"
        const val JSON_KEY_RecordingDuration = "RecordingDuration"
        const val JSON_KEY_KeepAlive = "KeepAlive"
        const val JSON_KEY_DateTime = "DateTime"

        const val JSON_KEY_Camera = "Camera"
        const val JSON_KEY_Fpga = "Fpga"
        const val JSON_KEY_LabelInfo = "LabelInfo"
        const val JSON_KEY_Label = "Label"
        const val JSON_KEY_Reel = "Reel"
        const val JSON_KEY_Sonde = "Sonde"
        const val JSON_KEY_Encode = "Encode"
        const val JSON_KEY_Record = "Record"

        const val JSON_KEY_LedCmd = "LedCmd"
        const val JSON_KEY_CaptureImage = "CaptureImage"

        const val JSON_KEY_CameraInfo = "CameraInfo"
        const val JSON_KEY_CameraSetting = "CameraSetting"
        const val JSON_KEY_LineTrace = "LineTrace"
        const val JSON_KEY_ZeroOut = "ZeroOut"
        const val JSON_KEY_PlaySeek = "PlaySeek"
        const val JSON_KEY_CameraReg = "CameraReg"
        const val JSON_KEY_CameraAE = "CameraAE"
        const val JSON_KEY_KeypadState = "KeypadState"

        const val JSON_KEY_DisplayDefs = "DisplayDefs"
        const val JSON_KEY_Format = "Format"
        const val JSON_KEY_Unit = "Unit"
        const val JSON_KEY_SyncSelectedJob = "SyncSelectedJob"
        const val JSON_KEY_Copy = "Copy"
        const val JSON_KEY_Reset = "Reset"
        const val JSON_KEY_Update = "Update"
        const val JSON_KEY_CancelCopy = "CancelCopy"
        const val JSON_KEY_Setting = "Setting"
        const val JSON_KEY_LedBrightness = "LedBrightness"
        const val JSON_KEY_OSD = "OSD"
        const val JSON_KEY_Distance = "Distance"
        const val JSON_KEY_Text = "Text"
        const val JSON_KEY_Wake = "Wake"
        const val JSON_KEY_PlayBack = "PlayBack"

        const val JSON_KEY_PlayCtrl = "PlayCtrl"

        /**
         * Unlike the other constants, this name does not end in its value: JSON_KEY_ReportCmd
         * holds "Report", not "ReportCmd".
         */
        const val JSON_KEY_ReportCmd = "Report"

    }
}
