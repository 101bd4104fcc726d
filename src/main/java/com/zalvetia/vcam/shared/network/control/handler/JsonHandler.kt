/*
 * Connects a Netty channel that carries JSON objects to the shared machine state. On connect it
 * builds a table from JSON keys to key handlers, pushes a burst of current-state messages and
 * registers itself as an observer of the machine. Each incoming object goes to every handler whose
 * key it contains, and that work runs on one background thread, so replies leave in arrival order.
 * Machine change notifications reach update, which picks the messages to push from an integer flag
 * and drops the client once it has been idle too long. On disconnect the handlers are released and
 * the observer and client registrations are undone.
 */
package com.zalvetia.vcam.shared.network.control.handler

import android.util.Log

import com.zalvetia.vcam.shared.SharedMachine
import com.zalvetia.vcam.shared.network.NetUtils
import com.zalvetia.vcam.shared.network.control.handler.keys.BatteryHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CameraAEHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CameraRegHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CameraSettingHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CancelCopyHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CompanyNameHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CopyHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.CreateJobHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.DateTimeHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.DisplayDefsHandlers
import com.zalvetia.vcam.shared.network.control.handler.keys.DistanceZeroOutHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.FormatHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.FpgaHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.JobInfoHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.KeyAliveHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.LabelInfoHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.LedBrightnessHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.LineTraceHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.ModelHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.OsdTextHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.PlayHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.RecordHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.RecordingDurationHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.ReportHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.ResetHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.SerialNoHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.SettingHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.SondeHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.StorageInfoHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.SystemInfoHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.UnitHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.UpdateHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.VideoResolutionHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.WakeHandler
import com.zalvetia.vcam.shared.network.control.handler.keys.WiFiSignalHandler
import com.zalvetia.vcam.shared.network.netty.codec.commands.BatteryCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.CopyCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.DisplayDefsCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.DistanceCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.LedBrightnessCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.OsdTextCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.RecordingDurationCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.SettingCommand
import com.zalvetia.vcam.shared.network.netty.codec.commands.USBMemoryStickCommand

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPipeline
import io.netty.channel.SimpleChannelInboundHandler

import java.util.HashMap
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * onDisconnect is called from channelInactive with the device id, or with an empty string when no
 * id was found.
 */
class JsonHandler(private val mMachine: SharedMachine,
                  val onDisconnect: (String) -> Unit) : SimpleChannelInboundHandler<JSONObject>(),
                                                        Observer {
    companion object {
        /**
         * Idle window passed to clientsState.isActive in update; a client not active within it has
         * its pipeline closed.
         */
        const val LIVE_CHECK = 10 * 1000

        private const val TAG = "JsonHandler"
    }

    /**
     * Set in channelActive and may stay null if NetUtils finds no id, so every use guards it with
     * let or a fallback string.
     */
    private var deviceId: String? = null

    /**
     * Set in channelActive and cleared in channelInactive; update returns at once while it is
     * null, so notifications after disconnect are ignored.
     */
    private var mPipline: ChannelPipeline? = null

    /**
     * Several keys can map to the same handler, and a later handler that claims an already-used
     * key replaces the earlier mapping.
     */
    private var mHandlers = mutableMapOf<String, KeyHandler>()

    /**
     * Having only one thread means request handling and observer pushes run one at a time, in
     * submission order, off the Netty event loop.
     */
    private val sequenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Synchronized together with channelInactive, so the handler table and pipeline are not torn
     * down while they are being built.
     */
    @Synchronized
    @Throws(Exception::class)
    public override fun channelActive(ctx: ChannelHandlerContext) {
        super.channelActive(ctx)

        deviceId = NetUtils.getDeviceId(ctx)
        Log.d(TAG, "channelActive: $deviceId")

        mPipline = ctx.pipeline()

        val copyHandler = CopyHandler(deviceId ?: "noDeviceId", mMachine)
        val cancelCopyHandler = CancelCopyHandler(mMachine)

        // Array order matters only when two handlers report the same key name, because the later
        // one wins in mHandlers; FormatHandler and UpdateHandler also receive the pipeline.
        val handlers : Array<KeyHandler> =
                arrayOf(JobInfoHandler(mMachine), RecordHandler(deviceId ?: "noDeviceId", mMachine),
                        PlayHandler(deviceId, mMachine), KeyAliveHandler(), CreateJobHandler(mMachine),
                        LabelInfoHandler(mMachine),
                        LineTraceHandler(mMachine), SondeHandler(mMachine),
                        DistanceZeroOutHandler(mMachine), VideoResolutionHandler(mMachine),
                        ResetHandler(mMachine), CompanyNameHandler(mMachine),
                        DateTimeHandler(mMachine), CameraSettingHandler(mMachine),
                        StorageInfoHandler(mMachine), FormatHandler(mPipline, mMachine),
                        UnitHandler(mMachine), SystemInfoHandler(mMachine),
                        LedBrightnessHandler(mMachine), UpdateHandler(mPipline, mMachine),
                        BatteryHandler(mMachine), WiFiSignalHandler(deviceId ?: "", mMachine),
                        FpgaHandler(mMachine), SerialNoHandler(mMachine), CameraAEHandler(mMachine),
                        ReportHandler(deviceId ?: "noDeviceId"), copyHandler, cancelCopyHandler,
                        SettingHandler(mMachine), RecordingDurationHandler(mMachine),
                        WakeHandler(mMachine), CameraRegHandler(mMachine), OsdTextHandler(mMachine),
                        DisplayDefsHandlers(mMachine))

        // A fresh map for each activation replaces the one that channelInactive cleared.
        mHandlers = HashMap()
        handlers.forEach { kh -> kh.keyNames().forEach { key -> mHandlers[key] = kh } }

        // Send the initial status to client.
        sendInitialStatus()

        // Observing starts only after the initial burst is written, so no change push from update
        // can come before it.
        deviceId?.let { mMachine.clientsState.addNetworkClient(it) }
        mMachine.addObserver(this)
    }

    /**
     * Each write only queues a message, and the single flush at the end sends the whole batch; an
     * exception midway is logged and skips the remaining writes and the flush.
     */
    private fun sendInitialStatus() {
        try {
            // Camera and Reel are always reported with status Exist, whatever the machine state.
            val rs = JSONObject().put("Camera", JSONObject().put("Status", "Exist"))
            mPipline?.write(rs)
            val rs1 = JSONObject().put("Reel", JSONObject().put("Status", "Exist"))
            mPipline?.write(rs1)
            mPipline?.write(CreateJobHandler.responseToCurrentJob(mMachine))
            mPipline?.write(LineTraceHandler.responseToLineTrace(mMachine))
            mPipline?.write(SondeHandler.responseToSonde(mMachine))
            mPipline?.write(VideoResolutionHandler.responseToCameraInfo(mMachine))
            mPipline?.write(CompanyNameHandler.responseToCompanyNameChange(mMachine))
            mPipline?.write(StorageInfoHandler.responseToGetStorageInfo(mMachine))
            mPipline?.write(CameraSettingHandler.responseToCameraSettingChange(mMachine))
            mPipline?.write(UnitHandler.responseToDistanceUnit(mMachine))
            mPipline?.write(SystemInfoHandler.responseToSystemInfo(mMachine))
            mPipline?.write(ModelHandler.responseToModelQuery(mMachine.machineName))
            mPipline?.write(LabelInfoHandler.responseToOsdCurrentLabel(mMachine))
            mPipline?.write(RecordHandler.responseToRecordingState(mMachine))
            mPipline?.write(LedBrightnessCommand.createCommandRes(mMachine.lightsLevel))
            mPipline?.write(LedBrightnessCommand.createCommandStatusRes(mMachine.isLightPaused))
            mPipline?.write(SettingCommand.buildPowerSavingCmd(mMachine.isPowerSavingMode))
            mPipline?.write(SettingCommand.buildReelTypeCmd(mMachine.reelType))
            mPipline?.write(RecordingDurationCommand.buildResponse(mMachine.recordingDuration))
            mPipline?.write(OsdTextCommand.respondOsdDateTime(mMachine))
            mPipline?.write(OsdTextCommand.respondOsdText(mMachine))
            // The display defaults are passed in a fixed order: hue, saturation, luminance, red,
            // green, blue.
            mPipline?.write(DisplayDefsCommand.buildResponse(mMachine.displayHueDefault,
                                                             mMachine.displaySaturationDefault,
                                                             mMachine.displayLuminanceDefault,
                                                             mMachine.displayRedDefault,
                                                             mMachine.displayGreenDefault,
                                                             mMachine.displayBlueDefault))
            mPipline?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Exception when sending init status.", e)
        }

    }

    /**
     * Each handler is released in its own try, so one failing release is logged through
     * logException and does not stop the rest.
     */
    @Synchronized
    @Throws(Exception::class)
    public override fun channelInactive(ctx: ChannelHandlerContext) {
        Log.d(TAG, "channelInactive $deviceId")
        for (k in mHandlers.keys) {
            try {
                val handler = mHandlers[k]
                handler?.release()
            } catch (e: Exception) {
                mMachine.logException(e)
            }

        }
        // Teardown order: drop handlers, stop observing, unregister the client, then null the
        // pipeline so any late update returns early.
        mHandlers.clear()
        mMachine.deleteObserver(this)
        deviceId?.let { mMachine.clientsState.removeNetworkClient(it) }
        mPipline = null
        sequenceExecutor.shutdown()
        onDisconnect(deviceId ?: "")
        // Closing the channel and then calling the superclass lets the event continue down the
        // pipeline.
        ctx.channel().close()
        super.channelInactive(ctx)
    }

    @Throws(Exception::class)
    override fun channelRead0(ctx: ChannelHandlerContext, msg: JSONObject) {
        // Every incoming message refreshes the last-active time, which feeds the LIVE_CHECK idle
        // test in update.
        deviceId?.let { mMachine.clientsState.updateLastActiveTime(it) }
        // A message is handed to every handler whose key it contains, in the map's key order; if
        // one handler owns two keys that are both present, for example A and B, it is queued and
        // run twice.
        for (key in mHandlers.keys) {
            if (msg.has(key)) {
                val handler = mHandlers[key]
                sequenceExecutor.submit {
                    try {
                        // A null result means no reply is sent; exceptions are logged inside the
                        // task so the single executor thread keeps serving later tasks.
                        handler!!.handle(msg)?.let {
                            ctx.channel().write(it)
                            ctx.channel().flush()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception when handling json requests.", e)
                    }
                }
            }
        }
    }

    @Throws(Exception::class)
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // Only unregisters the device from clientsState and logs the cause.
        deviceId?.let { mMachine.clientsState.removeNetworkClient(it) }
        Log.e(TAG, "exceptionCaught $deviceId", cause)
    }

    /**
     * Called through the machine's observer notifications; arg carries the change flag.
     */
    override fun update(o: Observable, arg: Any) {
        val p = mPipline ?: return

        try {
            val rs = arrayListOf<JSONObject>()
            // A non-Int arg becomes 0, which matches no branch, so only the idle check below runs.
            val flags = if (arg is Int) {
                arg
            } else {
                0
            }

            // The flag tells which part of the machine state has changed.
            when (flags) {
                66 -> {
                    val progress = mMachine.copyFilesProgress
                    rs += CopyCommand.buildCopyProgress(progress.first, progress.second)
                }
                68 -> {
                    rs += BatteryCommand.buildBatteryQueryRes(mMachine)
                }
                1 -> {
                    rs += CreateJobHandler.responseToCurrentJob(mMachine)
                }
                2 -> {
                    rs += JobInfoHandler.responseToSearchAll(mMachine)
                }
                26 -> {
                    rs += LedBrightnessCommand.createCommandRes(mMachine.lightsLevel)
                }
                63 -> {
                    rs += LedBrightnessCommand.createCommandStatusRes(mMachine.isLightPaused)
                }
                4 -> {
                    rs += LineTraceHandler.responseToLineTrace(mMachine)
                }
                5 -> {
                    rs += SondeHandler.responseToSonde(mMachine)
                }
                6 -> {
                    rs += CompanyNameHandler.responseToCompanyNameChange(mMachine)
                }
                8 -> {
                    rs += CameraSettingHandler.responseToCameraSettingChange(mMachine)
                }
                7 -> {
                    rs += VideoResolutionHandler.responseToCameraInfo(mMachine)
                }
                20 -> {
                    rs += UpdateHandler.responseUpdateProgress(mMachine.updateProgress,
                                                               mMachine.updateStatus)
                }
                9 -> {
                    rs += UnitHandler.responseToDistanceUnit(mMachine)
                }
                13 -> {
                    rs += FpgaHandler.responseToFpgaUpdate(mMachine.fpgaUpdateProgress)
                }
                10 -> {
                    rs += StorageInfoHandler.responseToGetStorageInfo(mMachine)
                    if (mMachine.usbStorageInfo == null) {
                        rs += USBMemoryStickCommand.buildRemoved()
                    } else {
                        rs += USBMemoryStickCommand.buildInserted()
                    }
                }
                // Flags 3 and 62 both resend the current OSD label.
                3, 62 -> {
                    rs += LabelInfoHandler.responseToOsdCurrentLabel(mMachine)

                }
                // Flag 18 sends both the OSD date-time and the OSD text, while flag 45 sends only
                // the date-time.
                18 -> {
                    rs += OsdTextCommand.respondOsdDateTime(mMachine)
                    rs += OsdTextCommand.respondOsdText(mMachine)
                }
                45 -> {
                    rs += OsdTextCommand.respondOsdDateTime(mMachine)
                }
                28 -> {
                    // Only the client whose device id equals syncDiskOptId is told about this; it
                    // gets closing while isDiskSyncing is true, otherwise closed together with
                    // isDiskSynced.
                    if (mMachine.syncDiskOptId == deviceId) {
                        val isClosing = mMachine.isDiskSyncing
                        if (isClosing) {
                            rs += USBMemoryStickCommand.buildClosingRs()
                        } else {
                            rs += USBMemoryStickCommand.buildClosedRs(mMachine.isDiskSynced)
                        }
                    }
                }
                30 -> {
                    rs += RecordHandler.responseToRecordingState(mMachine)
                }
                31 -> {
                    rs += DistanceCommand.buildDistanceRpt(mMachine.distanceValue)
                }
            }

            // The idle check runs on every notification, whatever the flag; an inactive client has
            // its pipeline closed, which makes Netty fire channelInactive, and its pending
            // messages are discarded.
            deviceId?.let { devId ->
                if (!mMachine.clientsState.isActive(devId, LIVE_CHECK)) {
                    Log.i(TAG, "$devId is inactive for at least $LIVE_CHECK, so remove the client")
                    p.close()
                    rs.clear()
                }
            }

            // Writes are queued on the executor so they follow any request replies already waiting
            // there, and each one is flushed on its own.
            rs.forEach { json -> sequenceExecutor.submit { p.writeAndFlush(json) } }

        } catch (e: JSONException) {
            Log.e(TAG, "Caught exception in observer update.", e)
        } catch (e: RejectedExecutionException) {
            // channelInactive shut the executor down meanwhile: the client is gone.
        }

    }
}
