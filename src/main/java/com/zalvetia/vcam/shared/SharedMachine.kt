/*
 * The device as the shared network servers see it: state the JSON control protocol reads and
 * pushes, the commands it forwards (recording, lights, sonde, storage, update, camera, OSD), and
 * the observer hooks through which the device announces changes with an integer flag. Members that
 * Kotlin callers read as properties are declared as val/var, the rest as functions (getOsdState and
 * getVersion too, which the device app calls in that form); getters that may have nothing to report
 * return null.
 */
package com.zalvetia.vcam.shared

import com.zalvetia.vcam.shared.network.control.handler.keys.FormatHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.StorageInfoHandler
import com.zalvetia.vcam.shared.states.ClientsState
import com.zalvetia.vcam.shared.states.OsdState

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Observer

interface SharedMachine {

    /**
     * Told once when a requested operation has finished.
     */
    interface DoneCallback {
        fun done()
    }

    // Observers get the change flag as the notification argument.
    fun addObserver(o: Observer?)
    fun deleteObserver(o: Observer?)
    fun broadcastNotification(what: Int)

    val clientsState: ClientsState
    val machineName: String
    fun getSerialNo(): String
    fun changeSN(sn: String)
    fun getVersion(): String
    fun getBuildTime(): Long
    fun getSupportOtaUpdate(): Boolean
    fun getSupportDriveUpdate(): Boolean
    fun logException(t: Throwable)
    fun reboot()
    fun resetAll()
    fun updateSystemTime(time: Date)
    fun setDateTimeFormat(d: SimpleDateFormat, t: SimpleDateFormat)

    // Lights and power
    val lightsLevel: Int
    fun tuneLights(level: Int)
    val isLightPaused: Boolean
    fun pauseLight(pause: Boolean): Boolean
    var isPowerSavingMode: Boolean
    fun batteryLevel(): Int
    fun batteryCharging(): Boolean
    fun batteryVoltage(): Int
    fun batteryTemperature(): Int
    fun getWiFiSignalRSSI(ip: String): Int

    // Reel, distance counter, sonde and line trace
    var reelType: KeyChanged.ReelType
    var distanceValue: Double
    fun distanceZeroOut()
    fun getDistanceUnits(): KeyChanged.DistanceUnit
    fun setDistanceUnit(unit: KeyChanged.DistanceUnit)
    fun setSonde(on: Boolean)
    fun sondeEnabled(): Boolean
    fun setSondeFreq(freq: Int)
    fun getSondeFreq(): Int
    fun setLineTrace(mode: Int)
    fun getLineTrace(): Int

    // Recording, snapshots and playback; clientId names the network client that asked
    val isRecording: Boolean
    val recordVideoSize: Long
    val recordVideoLen: Long
    var recordingDuration: String
    fun startRecord(path: String, audioUrl: String, clientId: String)
    @Throws(IOException::class)
    fun stopRecord(clientId: String, isAutoSplit: Boolean)
    fun pauseRecord()
    fun resumeRecord()
    fun muteRecord(clientId: String, mute: Boolean)
    fun takeSnapshot(path: String, clientId: String)
    fun playerOpen(job: String, file: String, clientId: String?)
    fun playerCtrl(clientId: String?, cmd: String)
    fun playerSeek(clientId: String?, pos: Long)
    fun playerRelease(clientId: String?)
    fun AACHeader(): ByteArray
    fun inputRawAudioData(data: FloatArray)

    // Camera and video
    fun coaxTurnAE(on: Boolean)
    fun coaxAEOn(): Boolean
    fun coaxSetReg(address: Int, value: Byte): Boolean
    fun coaxReadReg(address: Int): Int
    fun setCameraSettings(brightness: Int, contrast: Int, hue: Int, saturation: Int)
    val cameraBrightness: Int
    val cameraContrast: Int
    val cameraHue: Int
    val cameraSaturation: Int
    fun setVideoResolution(height: Int, fps: Int, quality: Int?)
    fun getVideoHeight(): Int
    fun getVideoFPS(): Int
    fun getVideoQuality(): Int

    // Display defaults and OSD
    var displayHueDefault: Float
    var displaySaturationDefault: Float
    var displayLuminanceDefault: Float
    var displayRedDefault: Float
    var displayGreenDefault: Float
    var displayBlueDefault: Float
    fun refreshVideoRenderParameters()
    fun getOsdState(): OsdState
    fun setCompanyName(name: String)
    fun getCompanyName(): String?
    fun setJobName(name: String)
    fun getCurrentJob(): String?

    // Storage, files, copying and disk sync
    fun listFiles(): Array<File>
    fun touchFileList()
    val usbStorageInfo: String?
    fun getUsbWorkingFolder(): File?
    fun getStorageInfo(cb: StorageInfoHandler.StorageInfoCB)
    fun storageFormat(drive: String, cb: FormatHandler.FormatCb)
    fun copyFiles(clientId: String, from: String, to: String, files: List<Triple<String, String, Long>>)
    fun cancelCopy()
    val copyFilesProgress: Pair<Int, String>
    fun syncDisk(filePath: String, callback: DoneCallback)
    val syncDiskOptId: String?
    val isDiskSyncing: Boolean
    val isDiskSynced: Boolean

    // Software and FPGA update
    fun checkFile(otaFiles: MutableList<String>): Boolean
    fun updateFile(local: String, props: MutableMap<String, Any>?)
    val updateProgress: Int
    val updateStatus: String
    val fpgaVersion: Int
    val fpgaUpdateProgress: Int
    fun updateFpga()
}
