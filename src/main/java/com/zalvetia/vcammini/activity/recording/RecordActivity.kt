/*
 * Runs the recording screen. It drives a camera preview through a GL renderer whose encoded H.264
 * frames go to both the AVI recorder and the live stream hub, and it maps keys and MachineState
 * events onto menus, text overlay and recording. A 300 ms poll reads the decoder chip and queues
 * at most one action at a time onto the UI thread to rebuild, restart or tear down capture.
 * Preview setup has two phases: createVideoSurface opens the camera and builds the renderer, then
 * the CameraHandler callback attaches the SurfaceTexture and commits the mode.
 * mCreatingCameraPreview and signalActionEpoch keep these steps from overlapping or running after
 * stop.
 */
package com.zalvetia.vcammini.activity.recording

import android.content.Intent
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BREAK
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.KeyEvent.KEYCODE_F10
import android.view.KeyEvent.KEYCODE_F11
import android.view.KeyEvent.KEYCODE_F12
import android.view.KeyEvent.KEYCODE_F6
import android.view.KeyEvent.KEYCODE_F7
import android.view.KeyEvent.KEYCODE_F8
import android.view.KeyEvent.KEYCODE_F9
import android.view.KeyEvent.KEYCODE_INSERT
import android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
import android.view.KeyEvent.KEYCODE_PAGE_DOWN
import android.view.KeyEvent.KEYCODE_PAGE_UP
import android.view.KeyEvent.KEYCODE_TAB
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.android.grafika.CameraUtils
import com.zalvetia.vcam.shared.Executor
import com.zalvetia.vcam.shared.media.FpsCalculator
import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer
import com.zalvetia.vcam.shared.network.Server
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub
import com.zalvetia.vcammini.R
import com.zalvetia.vcammini.activity.UIUtilsActivity
import com.zalvetia.vcammini.activity.Vars
import com.zalvetia.vcammini.activity.Vars.CAMERA_MODE
import com.zalvetia.vcammini.activity.recording.view.DisplayBarsView
import com.zalvetia.vcammini.activity.setup.WifiSetupActivity
import com.zalvetia.vcammini.filegene.IMediaContainer
import com.zalvetia.vcammini.filegene.MediaGene
import com.zalvetia.vcammini.libstream.AvcSession
import com.zalvetia.vcammini.service.SubscribeService
import com.zalvetia.vcammini.system.CameraChip
import com.zalvetia.vcammini.system.Logger
import com.zalvetia.vcammini.system.Logger.logI
import com.zalvetia.vcammini.system.MCU
import com.zalvetia.vcammini.system.MachineState
import com.zalvetia.vcammini.system.PlatformDeptsGetter
import com.zalvetia.vcammini.system.Tp2825FrameInspector
import com.zalvetia.vcammini.system.Tp2825LockState
import com.zalvetia.vcammini.system.Tp2825ModeSettle
import com.zalvetia.vcammini.system.Tp2825SignalLossPolicy
import com.zalvetia.vcammini.system.shouldApplySignalLossAction
import com.zalvetia.vcammini.usbserial.ControlProtocal
import com.zalvetia.vcammini.utils.LogTAG
import com.zalvetia.vcammini.utils.Utils
import com.zalvetia.vcammini.view.UsbOrSdcardFileManagerView
import com.zalvetia.vcammini.view.ValueIndicator

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Observable
import java.util.Observer
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.concurrent.thread

class RecordActivity : UIUtilsActivity(), Observer {
    companion object {
        const val TAG = "RecordActivity"
        const val DEBUG = false

        /**
         * Loads both native libraries once, when the class is initialized and before any instance
         * is created. If either is missing, System.loadLibrary throws UnsatisfiedLinkError and the
         * class cannot be used.
         */
        init {
            System.loadLibrary("native-lib")
            System.loadLibrary("devumspsdk")
        }
    }

    /**
     * Text box that takes keyboard input. initForKeyboardTextbox keeps a one-character placeholder
     * in it and forwards each new character to the overlay.
     */
    @JvmField
    var forKeyboard: EditText? = null
    @JvmField
    var mValueIndicator: ValueIndicator? = null
    @JvmField
    var mDisplayBarsView: DisplayBarsView? = null
    var mSixBtns: View? = null
    @JvmField
    var mUsbOrSdcardWindow: UsbOrSdcardFileManagerView? = null
    lateinit var progressStatus: TextView
    lateinit var progressValue: ProgressBar
    lateinit var progressBar: View
    @JvmField
    var aviContainer: IMediaContainer? = null
    private var mNetWorkServer: Server? = null
    var mCameraHandler: CameraHandler? = null
    /**
     * Frame sink of the shared AVI container, fetched once when the activity is built. The
     * recording encoder handler pushes every frame into it while the container is started.
     */
    internal val muxer: AvcSession.StreamDataArrivedCall = MediaGene.getTheAviContainer().getFrameReceiver()

    var mOpenGlRender: GLSurfaceRenderer?=null

    /**
     * Camera 对象
     */
    @Volatile
    var mCamera: Camera? = null

    /**
     * 视频宽度
     */
    var mVideoWidth: Int = 0

    /**
     * 视频高度
     */
    var mVideoHeight: Int = 0

    /**
     * 屏幕宽度
     */
    val mScreenWidth: Int = PlatformDeptsGetter.getPlatformDepts().get_screen_width()
    val mScreenHeight: Int = PlatformDeptsGetter.getPlatformDepts().get_screen_height()

    /**
     * Its second callback arrives with an epoch and is moved onto the UI thread. There,
     * recoverSplitImage drops it unless that epoch is still current.
     */
    private val frameInspector = Tp2825FrameInspector(
        FrameInspectorLog,
        { epoch -> runOnUiThread { recoverSplitImage(epoch) } },
        FrameInspectorTiming
    )

    private val signalLossPolicy = Tp2825SignalLossPolicy()
    internal val modeSettle = Tp2825ModeSettle()
    /**
     * True from the start of createVideoSurface until handleSetSurfaceTexture commits the mode or
     * an error clears it, and also during restartCaptureInPlace. While it is set, the poll loop,
     * queued actions, record start and further surface builds all back off.
     */
    @Volatile
    private var mCreatingCameraPreview = false
    /**
     * Set while one queued signal action waits for the UI thread, so the 300 ms poll never stacks
     * a second one behind it.
     */
    private val signalActionPending = AtomicBoolean(false)
    /**
     * Generation counter that onStop increments. An action queued before the increment finds a
     * different value when it runs and is dropped.
     */
    private val signalActionEpoch = AtomicInteger()
    /**
     * The SurfaceTexture the current camera previews into. restartCaptureInPlace reattaches a
     * reopened camera to it without rebuilding the renderer. releaseCamera clears it.
     */
    private var activePreviewTexture: SurfaceTexture? = null

    /**
     * Runs every 300 ms on the executor thread. It returns at once while a surface build or
     * another queued action is under way. It then reads the chip mode twice and trusts it only if
     * both reads agree; a mismatch restarts the settle count.
     */
    private fun createVideoSurfaceWithMode() {
        if (mCreatingCameraPreview || signalActionPending.get()) return
        val cc = CameraChip.instance
        val firstRead = cc.checkCameraMode()
        val secondRead = cc.checkCameraMode()
        if (firstRead.second != secondRead.second) {
            modeSettle.reset()
            return
        }
        val newMode = secondRead.second
        val oldMode = mVideoSurfaceMode
        val cameraActive = oldMode != null && oldMode != CAMERA_MODE.NONE
        val signalLocked = cc.isVideoSignalLocked()
        val signalPresent = cc.isVideoSignalPresent()
        // Null stands for no video or no signal, so modeSettle sees a loss as its own value. For
        // example, HD_PAL with signal present passes HD_PAL.ordinal.
        val signalMode = if (newMode != CAMERA_MODE.NONE && signalPresent) newMode.ordinal else null
        val settled = modeSettle.observe(signalMode)
        // When a settled reading differs from the committed mode, the switch is queued and the
        // loss policy is skipped for this tick. A mode change is therefore never also handled as
        // signal loss.
        if (settled && newMode != mVideoSurfaceMode) {
            queueSignalAction(VideoSurfaceModeAction(cc, newMode, this))
            return
        }
        // Inputs to the loss policy: a camera is open in a real mode, the fresh read is NONE, and
        // the chip is locked on the unchanged mode.
        val hasCamera = mCamera != null && cameraActive
        val now = SystemClock.elapsedRealtime()
        val noVideoFresh = newMode == CAMERA_MODE.NONE
        val unchangedLocked = signalLocked && newMode == oldMode
        val lossDecision = signalLossPolicy.onTick(hasCamera, noVideoFresh, unchangedLocked, now)

        // HOLD is logged only on the tick it begins, because lastSignalDecision still holds the
        // previous tick's decision.
        if (lossDecision == Tp2825SignalLossPolicy.Decision.HOLD && lastSignalDecision != lossDecision) {
            Logger.logI(Logger.Code.VIDEO, "Signal-loss grace: holding capture mode=" + oldMode + " " + signalLossPolicy.diagnostics(now))
        } else if (lossDecision == Tp2825SignalLossPolicy.Decision.RESTART || lossDecision == Tp2825SignalLossPolicy.Decision.TEARDOWN) {
            // The queued action checks again on the UI thread, since the input may have changed
            // since this tick. It acts only if the committed mode is still the one seen here, a
            // camera is open, and shouldApplySignalLossAction agrees with fresh chip readings.
            queueSignalAction {
                if (mVideoSurfaceMode != oldMode || mCamera == null || !shouldApplySignalLossAction(
                        lossDecision,
                        cc.cameraModeCached == oldMode,
                        cc.isVideoSignalLocked(),
                        cc.cameraModeCached == Vars.CAMERA_MODE.NONE
                    )
                ) {
                    Logger.logI(Logger.Code.VIDEO, "Signal-loss action=$lossDecision skipped: input or capture changed")
                } else {
                    Logger.logI(Logger.Code.VIDEO, "Signal-loss action=$lossDecision ${signalLossPolicy.diagnostics(SystemClock.elapsedRealtime())}")
                    // TEARDOWN clears the chip registers and drops to NONE, which releases the
                    // camera and empties the preview container. RESTART reopens capture in place
                    // on the same texture.
                    if (lossDecision == Tp2825SignalLossPolicy.Decision.TEARDOWN) {
                        cc.clearRegAfterNoVideo()
                        createVideoSurface(Vars.CAMERA_MODE.NONE)
                    } else {
                        restartCaptureForSignalRecovery("signal_relock")
                    }
                }
            }
        }
        // Stored on every tick, so the HOLD log above fires only on transitions.
        lastSignalDecision = lossDecision
    }

    /**
     * compareAndSet lets exactly one action be pending; later calls return at once until the UI
     * thread finishes it. The epoch captured here must still match when the action runs. The
     * action is also skipped once the page is left, the activity is finishing or a preview build
     * is running. The finally block clears the pending flag even if the action throws, so the poll
     * loop is never blocked for good.
     */
    private fun queueSignalAction(action: () -> Unit) {
        if (!signalActionPending.compareAndSet(false, true)) return
        val epoch = signalActionEpoch.get()
        runOnUiThread {
            try {
                if (epoch == signalActionEpoch.get() && inRecordPage && !isFinishing && !mCreatingCameraPreview) {
                    action()
                }
            } finally {
                signalActionPending.set(false)
            }
        }
    }

    /**
     * Reapplies only the blue adjustment from MachineState to the current renderer. It yields Unit
     * when no renderer exists.
     */
    fun refreshVideoParameters() = mOpenGlRender?.setBlueAdjustment(machineState.displayBlue) ?: Unit
    /**
     * Zoom step from 1 to 3, mapped to a render scale by getZoomScale. Reset to 1 whenever a new
     * surface is built.
     */
    var mZoomLevel = 1

    /**
     * Committed capture mode. It is null before the first build and after a failed open or
     * restart, so the next settled reading differs from it and triggers a rebuild. Written on the
     * UI thread and read by the poll thread.
     */
    @Volatile
    private var mVideoSurfaceMode: CAMERA_MODE? = null
    /**
     * Mode requested by createVideoSurface. It is held until handleSetSurfaceTexture copies it
     * into mVideoSurfaceMode once preview starts.
     */
    private var newCameraMode: Vars.CAMERA_MODE? = null

    /**
     * Touched once per encoded frame by the streaming handler and refreshed by the 5-second
     * diagnostics task.
     */
    var fpsCalculator = FpsCalculator(5)
    /**
     * Makes checkUnsupportedFormat run only on the first onResume.
     */
    private var inited = false

    private var mMenuDelegate: MenuDelegate? = null

    /**
     * Six-button visibility, saved in onPause and restored in onResume.
     */
    var showMenu: Boolean = true

    /**
     * Issues a token for each record start. stopRecordInternal cancels it, so a frame handler that
     * fires after a stop cannot finish starting the recording.
     */
    private val recordingStartGuard = RecordingStartGuard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        Log.i(LogTAG.BOOT.name, "Software Version: ${MachineState.getInstance().getVersion()}\n" +
                "TP2825B: ${MachineState.getInstance().isTp2825b}\n" +
                "RK805: ${MachineState.isRk805()}\n" +
                "INTER VERSION: ${MachineState.isMachineAll()}")

        // Starts one background task and the MCU before any view is inflated. The second task
        // starts only after all views, the recorder callback, the network server and the camera
        // handler exist.
        thread(block = BootLogDelay)
        MCU.getInstance().initMcu()
        //隐藏ui
        val decorView = window.decorView
        // Fullscreen, hidden navigation and sticky immersive mode, so swipes show the system bars
        // only briefly.
        val uiOptions:Int =
                (View.SYSTEM_UI_FLAG_FULLSCREEN or   // hide status bar
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        decorView.systemUiVisibility = uiOptions

        setContentView(R.layout.activity_record)
        forKeyboard = findViewById<View>(R.id.for_keyboard) as EditText
        forKeyboard!!.isFocusable = true
        forKeyboard!!.isFocusableInTouchMode = true

        initForKeyboardTextbox(forKeyboard)

        mValueIndicator = findViewById<View>(R.id.value_indicator) as ValueIndicator
        // The indicator starts at the stored headlight value. Its first callback returns the menu
        // to level 0, and its second stores each new value back into MachineState. The LEFT and
        // RIGHT keys drive it.
        mValueIndicator!!.config(R.drawable.icon_lights, machineState.cameraHeadLight, {
            setMenuStyle(0)
            activeMenuLevel(0)
        }, {
            machineState.cameraHeadLight = it
        })
        mValueIndicator!!.visibility = View.GONE
        mUsbOrSdcardWindow = findViewById<View>(R.id.usb_or_sdcard_to_fm_window) as UsbOrSdcardFileManagerView
        mDisplayBarsView = findViewById<View>(R.id.display_params_indicator) as DisplayBarsView
        mDisplayBarsView!!.visibility = View.INVISIBLE
        mDisplayBarsView!!.createViews()

        mSixBtns = findViewById<View>(R.id.six_btns)

        // Registers this activity with MachineState; onDestroy clears it.
        machineState.setRecordActivity(this)
        aviContainer = MediaGene.getTheAviContainer()
        // Recording events from the shared container go to an AviContainerCallback bound to the
        // application context, not to this activity.
        aviContainer?.setCallback(AviContainerCallback(applicationContext))

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        progressStatus = findViewById(R.id.progressStatus)!!
        progressBar = findViewById(R.id.progressBar)!!
        progressValue = findViewById(R.id.progressValue)!!

        mNetWorkServer = Server()
        mNetWorkServer!!.start(MachineState.getInstance())
        // The legacy Jetty (5000) and raw H.264 TCP (5001) servers live in a started service.
        startService(Intent(this, SubscribeService::class.java))

        // Created on the main thread, so its messages, including the SurfaceTexture hand-off, are
        // handled on the main thread.
        mCameraHandler = CameraHandler(this)
        machineState.removeCorruptedFile()

        thread(block = UpdateMachineTypeAction)
    }

    /**
     * Releases the camera and removes the GLSurfaceView. createVideoSurface calls this before
     * every mode change, and onDestroy calls it at teardown.
     */
    fun stopVideoPreview() {
        releaseCamera()
        val surfaceContainer = findViewById<FrameLayout>(R.id.preview_surface_container)
        surfaceContainer!!.removeAllViews()
    }

    /**
     * 创建视频预览源
     */
    @Synchronized
    internal fun createVideoSurface(newMode: CAMERA_MODE) {
        // Rejects a call while a build is under way or when the mode is already committed, then
        // releases the old preview. NONE is committed at once. For a real mode, only the camera
        // and renderer are set up here. mVideoSurfaceMode stays unchanged and
        // mCreatingCameraPreview stays true until CameraHandler receives the SurfaceTexture and
        // handleSetSurfaceTexture finishes.
        if (mCreatingCameraPreview) {
            Log.d(TAG, "last operation not finished, so return.")
            return
        }
        if (mVideoSurfaceMode == newMode) {
            Log.d(TAG, "Last mode equals the new mode, so nothing to do.")
            return
        }


        Log.i(TAG, "oldMode: $mVideoSurfaceMode, newMode: $newMode")
        // Stored now so handleSetSurfaceTexture can commit it later.
        this.newCameraMode = newMode
        mCreatingCameraPreview = true

        Log.i(TAG, "Software Version: ${MachineState.getInstance().getVersion()}\n" +
                "TP2825B: ${MachineState.getInstance().isTp2825b}\n" +
                "RK805: ${MachineState.isRk805()}\n" +
                "INTER VERSION: ${MachineState.isMachineAll()}\n" +
                "SSID: ${MachineState.getInstance().hotspotSSID}")

        logI(Logger.Code.VIDEO, "createVideoSurface: ${newMode.name}")
        // remove previews before change preview
        stopVideoPreview()
        if (newMode == CAMERA_MODE.NONE) {
            mVideoSurfaceMode = newMode
            mCreatingCameraPreview = false
            Log.d(TAG, "No Camera. Job is done")
            return
        }

        var captureWidth = 0
        var captureHeight = 0
        var captureFps = 0
        // The HD modes share the HD size from Vars and differ only in frame rate. SD PAL and NTSC
        // each have their own size. Any other mode leaves 0 x 0 at 0 fps.
        when (newMode) {
            CAMERA_MODE.HD_PAL -> {
                captureWidth = Vars.getHdWidth() // HD
                captureHeight = Vars.HD_HEIGHT // HD
                captureFps = Vars.PAL_FPS
            }
            CAMERA_MODE.HD_NTSC -> {
                captureWidth = Vars.getHdWidth() // HD
                captureHeight = Vars.HD_HEIGHT // HD
                captureFps = Vars.NTSC_FPS
            }
            CAMERA_MODE.SD_PAL -> {
                captureWidth = Vars.PAL_WIDTH // SD
                captureHeight = Vars.PAL_HEIGHT // SD
                captureFps = Vars.PAL_FPS
            }
            CAMERA_MODE.SD_NTSC -> {
                captureWidth = Vars.NTSC_WIDTH // SD
                captureHeight = Vars.NTSC_HEIGHT // SD
                captureFps = Vars.NTSC_FPS
            }
            else -> {}
        }

        try {
            openCamera(captureWidth, captureHeight, captureFps) // HD or SD
        } catch (e: Exception) {
            // No signal at open. The build flag, committed mode and settle state are all cleared.
            // A later settled reading of the same mode then differs from null and retries the
            // build.
            if (e is SignalNotLockedException) {
                mCreatingCameraPreview = false
                mVideoSurfaceMode = null
                modeSettle.reset()
                logI(Logger.Code.VIDEO, "Camera open deferred: signal lost before open")
                return
            }
            if (e.message != null)
                Log.e(TAG, e.message ?: "")
            mCreatingCameraPreview = false
            Log.e(TAG, "open camera Exception")
            // Any other open failure restarts the app with one shell command through
            // Runtime.exec: am start -S force-stops this application's package and then starts
            // its launcher screen. Errors from exec are only printed.
            try {
                val runapp = "am start -S -n com.zalvetia.vcammini/.activity.recording.RecordActivity"
                Runtime.getRuntime().exec(runapp)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }
        logI(Logger.Code.VIDEO, "Open Camera Success! ${captureWidth} x ${captureHeight} @ ${captureFps}")
        MachineState.getInstance().getOsdState().updateTextOverlayMode()
        val glView = GLSurfaceView(this, null)
        // The previous renderer is unhooked from the inspector before it is closed, so no frame it
        // still renders reaches the inspector.
        mOpenGlRender?.frameInspectionHook = null
        mOpenGlRender?.close()

        // A fresh object tags this renderer generation. The same object goes to bindRenderer, to
        // every frame hook call and to onGlContextCreated.
        val inspectionOwner = Any()
        frameInspector.bindRenderer(inspectionOwner)

        // The stored default colour values go into the constructor, and the current values are
        // applied one by one below. The width scale comes from the mode, and the last two
        // arguments are fixed at 1280 and 720.
        mOpenGlRender = GLSurfaceRenderer(glView, mCameraHandler!!, true,
            GLSurfaceRenderer.RenderParameters(
                machineState.displayHueDefault,
                machineState.displaySaturationDefault,
                machineState.displayLuminanceDefault,
                machineState.displayRedDefault,
                machineState.displayGreenDefault,
                machineState.displayBlueDefault),
            false,
            Vars.getWidthScale(newMode),
            1280,
            720)
        mOpenGlRender!!.frameInspectionHook = { texture, timestamp ->
            frameInspector.onRenderedFrame(texture, timestamp, inspectionOwner)
        }
        mOpenGlRender!!.setHue(machineState.displayHue)
        mOpenGlRender!!.setSaturation(machineState.displaySaturation)
        mOpenGlRender!!.setLuminance(machineState.displayLuminance)
        mOpenGlRender!!.setRedAdjustment(machineState.displayRed)
        mOpenGlRender!!.setGreenAdjustment(machineState.displayGreen)
        mOpenGlRender!!.setBlueAdjustment(machineState.displayBlue)

        mDisplayBarsView?.setSurfaceRender(mOpenGlRender)

        glView.setEGLContextClientVersion(2)
        val renderer = mOpenGlRender!!
        // Wraps the renderer so the inspector is told about each new GL context before the
        // renderer sets up its own objects in it.
        glView.setRenderer(object : GLSurfaceView.Renderer {
            override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
                frameInspector.onGlContextCreated(inspectionOwner)
                renderer.onSurfaceCreated(gl, config)
            }

            override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
                renderer.onSurfaceChanged(gl, width, height)
            }

            override fun onDrawFrame(gl: GL10) {
                renderer.onDrawFrame(gl)
            }
        })
        // Draws only when requestRender is called, not in a continuous loop.
        glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        glView.keepScreenOn = true
        MachineState.getInstance().setRender(mOpenGlRender)

        // Sized from mVideoWidth and mVideoHeight, which openCamera has just set.
        fitPreviewView(glView)

        mZoomLevel = 1
        statusSetZoomLevel(mZoomLevel)

        // setVideoSize goes through queueEvent so that it runs on the GL thread.
        glView.onResume()
        glView.queueEvent { mOpenGlRender?.setVideoSize(captureWidth, captureHeight, Vars.getWidthScale(newMode)) }
        val surfaceContainer = findViewById<FrameLayout>(R.id.preview_surface_container)
        surfaceContainer!!.addView(glView)

        // Any handlers left on this renderer are cleared before the recording and streaming
        // handlers are attached.
        mOpenGlRender?.encodedFrameHandlerManager?.clearHandlers()
        mOpenGlRender?.encodedFrameHandlerManager?.addHandler { data, sps, pps, timestamp ->
            if (aviContainer != null && aviContainer!!.isStartted) {
                // The H.264 NAL type is the low five bits of the byte after a four-byte start
                // code, and type 5 is an IDR key frame. For example, 0x65 gives 5 (key) and 0x41
                // gives 1 (not key).
                val isKey = ((data[4].toInt() and 0x1F) == 5)
                if (isKey) {
                    // Key frames are written as SPS, then PPS, then the frame in one buffer, so
                    // each key frame in the file carries its parameter sets. For example, 10 + 4 +
                    // 5000 bytes gives a 5014-byte buffer.
                    val withSpsPpsKey = ByteArray(data.size + sps.size + pps.size)
                    System.arraycopy(sps, 0, withSpsPpsKey, 0, sps.size)
                    System.arraycopy(pps, 0, withSpsPpsKey, sps.size, pps.size)
                    System.arraycopy(data, 0, withSpsPpsKey, sps.size + pps.size, data.size)
                    muxer.videoArrived(withSpsPpsKey, withSpsPpsKey.size, true, false, timestamp)
                } else {
                    muxer.videoArrived(data, data.size, false, false, timestamp)
                }
            }
        }
        // Counts every encoded frame for the FPS diagnostics. Frames are sent only while a stream
        // client is connected, with SPS and PPS written separately ahead of each key frame.
        mOpenGlRender?.encodedFrameHandlerManager?.addHandler { data, sps, pps, timestamp ->
            fpsCalculator.touch()
            // 没有客户端就不进行 stream
            if (!StreamHub.hasClients()) {
                return@addHandler
            }
            val isKey = ((data[4].toInt() and 0x1F) == 5)
            if (isKey) {
                StreamHub.writeLiveFrame(sps, true) // sps
                StreamHub.writeLiveFrame(pps, true) // pps
            }
            StreamHub.writeLiveFrame(data, isKey)
        }
    }

    /**
     * 调整预览窗口大小
     * @param glView
     */
    private fun fitPreviewView(glView: GLSurfaceView) {
        // Returns early while no camera is open (height 0). Input at least as wide as 4:3 gets a
        // height of 600 and a proportional width; narrower input gets a width of 800 and a
        // proportional height. For example, 1280 x 720 has ratio 1.78, so it is 600 high and 600 /
        // 720 * 1280 = 1066.67, truncated to 1066 wide. 720 x 576 has ratio 1.25, so it is 800
        // wide and 640 high.
        if (mVideoHeight == 0) {
            return
        }
        //修改预览窗口的view的宽高
        var layoutParams: ViewGroup.LayoutParams? = glView.layoutParams
        if (layoutParams == null) {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        }
        if (mVideoWidth * 1.0 / mVideoHeight >= 1.3333333333333333) {
            layoutParams.height = 600
            layoutParams.width = (600.0 / mVideoHeight * mVideoWidth).toInt()
        } else {
            layoutParams.width = 800
            layoutParams.height = (800.0 / mVideoWidth * mVideoHeight).toInt()
        }
        glView.layoutParams = layoutParams
        glView.invalidate()
    }

    /**
     * 关闭相机
     */
    @Synchronized
    private fun releaseCamera() {
        // The inspector is stopped before the camera is released. Clearing the texture and
        // mVideoHeight marks that no preview exists. restartCaptureInPlace sets the texture again
        // after reopening.
        frameInspector.stop()
        activePreviewTexture = null
        if (mCamera != null) {
            Log.d(TAG, "releaseCamera")
            mCamera?.stopPreview()
            mCamera?.release()
            mCamera = null
            Log.d(TAG, "releaseCamera done")
        }
        mVideoHeight = 0
    }

    /**
     * 打开后置摄像头
     */
    @Throws(SignalNotLockedException::class)
    @Synchronized
    private fun openCamera(desiredWidth: Int, desiredHeight: Int, fps: Int) {
        // Any camera already open is released first. If the chip reports no signal,
        // SignalNotLockedException is thrown before Camera.open is tried. Camera.open() opens the
        // first back-facing camera and returns null if there is none. That case leaves mCamera
        // null and returns normally, with the video size still 0.
        Log.d(TAG, "openCamera $desiredWidth x $desiredHeight @ $fps")

        if (mCamera != null) {
            releaseCamera()
            Log.e(TAG, "camera already initialized when open camera")
        }

        val signalPresent = CameraChip.instance.refreshVideoSignalPresent()
        if (!signalPresent) {
            throw SignalNotLockedException()
        }

        // This local shadows the field until it is assigned below.
        val mCamera: Camera? = Camera.open()

        if (mCamera == null) {
            this.mCamera = null
            Log.e(TAG, "Failed to open camera.")
            return
        }

        this.mCamera = mCamera
        val parms = mCamera.getParameters()

        // The Camera API expresses preview fps ranges in thousandths, so 25 fps is passed as
        // 25000.
        CameraUtils.chooseFixedPreviewFps(parms, fps * 1000)
        parms.setPreviewSize(desiredWidth, desiredHeight);
        // Picture size equals preview size. handleSetSurfaceTexture reads it back to size the
        // SurfaceTexture buffer.
        parms.setPictureSize(desiredWidth, desiredHeight)
        parms.setPreviewFrameRate(fps)
        parms.setRecordingHint(true)
        parms.setPreviewFormat(ImageFormat.NV21)
        mCamera.setParameters(parms)

        mCamera.setDisplayOrientation(0)

        val cameraChip = CameraChip.instance

        // The image settings from MachineState are pushed to the chip on every open, so they carry
        // over mode changes and restarts. The screen backlight is applied here too.
        if (cameraChip != null) {
            cameraChip.setBrightness(machineState.cameraBrightness)
            cameraChip.setContrast(machineState.cameraContrast)
            cameraChip.setHue(machineState.cameraHue)
            cameraChip.setSatu(machineState.cameraSatu)
            cameraChip.setSharpness(machineState.cameraSharpness)
            Utils.changeDevicePowerLevel(this, machineState.screenBacklight)
            mDisplayBarsView?.setCameraChip(cameraChip)
        }
        // Set only after the camera is configured. fitPreviewView and restartCaptureInPlace read
        // these values.
        mVideoWidth = desiredWidth
        mVideoHeight = desiredHeight
    }

    /**
     * Level 1 shows the full frame, and levels 2 and 3 give scales of 0.7 and 0.4. Any other level
     * falls back to 1.0.
     */
    private fun getZoomScale(level: Int) = when (level) {
        1 -> 1.0f
        2 -> 0.7f
        3 -> 0.4f
        else -> 1.0f
    }

    /**
     * The 5-second diagnostics task, started in onStart and cancelled in onStop.
     */
    var fpsFuture: ScheduledFuture<*>? = null

    override fun onStart() {
        super.onStart()
        activeMenuLevel(0)
        setMenuStyle(0)
        machineState.addObserver(mDisplayBarsView)
        machineState.addObserver(this)
        MachineState.getInstance().getOsdState().osd.setContent(Date())
        // A PARTIAL lock report nudges the frame inspector; other lock states are ignored here.
        CameraChip.instance.setVideoLockListener { state ->
            if (state == Tp2825LockState.PARTIAL) {
                frameInspector.onHardwareHint()
            }
        }
        // Every 5 s it refreshes both FPS meters and logs one diagnostics line, then flushes the
        // logger. The line holds capture size, mode, encoded and rendered FPS, recording state and
        // inspector health.
        fpsFuture = Executor.getInstance().scheduleAtFixedRate( {
            val now = System.currentTimeMillis()
            fpsCalculator.refresh(now)
            val renderFps = mOpenGlRender?.fpsCalculator
            renderFps?.refresh(now)
            val encoded = fpsCalculator.getRealTimeFps()
            val rendered = renderFps?.getRealTimeFps() ?: "unavailable"
            val inspection = frameInspector.health()
            val diagnostic = "Video pipeline configured_capture=${mVideoWidth}x$mVideoHeight camera_mode=${mVideoSurfaceMode} encoded_fps=$encoded rendered_fps=$rendered recording=$recordStarting $inspection"
            Log.i(TAG, diagnostic)
            logI(Logger.Code.VIDEO, diagnostic)
            com.zalvetia.vcammini.system.Logger.flush()
        }, 0, 5, TimeUnit.SECONDS)

        Log.i(TAG, "onStart")
        Log.i(TAG, "Software Version: ${MachineState.getInstance().getVersion()}\n" +
                "TP2825B: ${MachineState.getInstance().isTp2825b}\n" +
                "RK805: ${MachineState.isRk805()}\n" +
                "INTER VERSION: ${MachineState.isMachineAll()}")
    }

    /**
     * Seconds left on the low-battery shutdown counter. It counts down once per second and is
     * reset to 600 when the warning clears.
     */
    private var timeRemain = 600;

    /**
     * True between onResume and onPause. Queued signal actions and the event handlers check it.
     */
    @Volatile
    private var inRecordPage = true
    private var mPerSecondFuture: ScheduledFuture<*>? = null
    private var mPerOneThirdSecondFuture: ScheduledFuture<*>? = null

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()

        hideLoadingWin()

        mDisplayBarsView!!.visibility = View.INVISIBLE
        mUsbOrSdcardWindow!!.visibility = View.GONE
        mSixBtns!!.visibility = if (showMenu) View.VISIBLE else View.GONE

        if (mValueIndicator != null) {
            mValueIndicator!!.changeValue(0)
        }

        // These tasks are created only once; the null checks keep a later resume from adding
        // duplicates.
        if (mPerSecondFuture == null) {
            //开启每秒的定时任务
            mPerSecondFuture = Executor.getInstance().scheduleAtFixedRate({
                try {
                    //每秒启动时更新时间到OSD
                    MachineState.getInstance().getOsdState().osd.setContent(Date())

                    // Keeps the renderer's recording state on while recording, or while stream
                    // clients exist and Wi-Fi is on.
                    mOpenGlRender?.changeRecordingState(recordStarting || (StreamHub.hasClients() && MachineState.getInstance().isWifiOn))
                } catch (e: Exception) {
                    Log.e(TAG, "Exception raised in the scheduled job", e)
                }

            }, 0, 1, TimeUnit.SECONDS)
        }

        if (mPerOneThirdSecondFuture == null) {
            // Polls chip signal events and then runs the mode and loss check every 300 ms.
            // Exceptions are logged rather than thrown out of the task.
            mPerOneThirdSecondFuture = Executor.getInstance().scheduleAtFixedRate({
                try {
                    CameraChip.instance.pollVideoSignalEvents()
                    createVideoSurfaceWithMode()
                } catch (e: Exception) {
                    Log.e(TAG, "Exception raised in the scheduled job", e)
                }
            }, 0, 300, TimeUnit.MILLISECONDS)
        }

        inRecordPage = true
        MachineState.getInstance().getOsdState().updateTextOverlayMode()

        // A reload value of 1 shows the update-success message once, then resets to 0.
        if (1 == machineState.reload) {
            popupInfoMessage(R.string.succ_updating)
            machineState.reload = 0
        }

        if (!inited) {
            inited = true

            machineState.checkUnsupportedFormat()
        }

    }

    override fun onPause() {
        Log.d(TAG, "onPause")

        // Records whether the six buttons were showing before hiding them.
        showMenu = (mSixBtns?.visibility == View.VISIBLE)
        mSixBtns?.visibility = View.GONE
        mUsbOrSdcardWindow?.visibility = View.GONE

        inRecordPage = false
        super.onPause()
    }

    override fun onStop() {
        Log.d(TAG, "onStop")
        // Incrementing the epoch drops any signal action still queued. The policy, settle counter
        // and last decision start over, so the next start does not act on old history.
        signalActionEpoch.incrementAndGet()
        signalLossPolicy.reset()
        modeSettle.reset()
        lastSignalDecision = Tp2825SignalLossPolicy.Decision.NORMAL
        fpsFuture?.cancel(true)
        fpsFuture = null
        machineState.deleteObserver(this)
        machineState.deleteObserver(mDisplayBarsView)
        stopAsync()
        super.onStop()
    }

    /**
     * 页面销毁时释放相机资源
     */
    override fun onDestroy() {
        // Teardown order: cancel the periodic tasks, turn off the recording state, unhook the
        // inspector, close and drop the renderer, and detach from MachineState. Then release the
        // camera and preview view, and close the inspector last.
        Log.d(TAG, "onDestroy")
        mPerSecondFuture?.cancel(true)
        mPerSecondFuture = null
        mPerOneThirdSecondFuture?.cancel(true)
        mPerOneThirdSecondFuture = null
        mOpenGlRender?.changeRecordingState(false)
        mOpenGlRender?.frameInspectionHook = null
        mOpenGlRender?.close()
        mOpenGlRender = null
        machineState.setRecordActivity(null)
        stopVideoPreview()
        frameInspector.close()
        Log.d(TAG, "onDestroy done")
        super.onDestroy()
    }

    override fun activeMenuLevel(level: Int) {
        super.activeMenuLevel(level)
        // Levels 1 to 5 show a status label and level 0 clears it. Levels 6 and 7, used by the
        // erase and format prompts, keep the current label.
        when(level) {
            0 -> statusSetLabel(null, null, null as String?)
            1 -> statusSetLabel(R.drawable.icon_status_setting, R.string.files)
            2 -> statusSetLabel(R.drawable.icon_status_setting, R.string.lights)
            3 -> statusSetLabel(R.drawable.icon_status_setting, R.string.setting_status)
            4 -> statusSetLabel(R.drawable.icon_status_setting, R.string.display)
            5 -> statusSetLabel(R.drawable.icon_status_setting, R.string.osd)
            6 -> {}
            7 -> {}
            else -> {

            }
        }
    }
    override fun setupSixButtons() {
        // MenuDelegate is created on the first call and reused afterwards.
        if (mMenuDelegate == null) {
            mMenuDelegate = MenuDelegate(this@RecordActivity)
        }
        mMenuDelegate!!.setupSixButtons()
    }

    /**
     * 监控手机按键事件
     * @param keyCode
     * @param event
     * @return
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key is swallowed while the progress bar is shown. Most branches return true, so
        // keys are not passed on. BREAK, and unmatched keys while the six buttons are visible,
        // reach the superclass.
        if (progressBar.visibility == View.VISIBLE) {
            return true
        }
        logI(Logger.Code.KEYPRESS_RECORD_SCREEN, "${keyCode} ${event.action}")
        when (keyCode) {
            KEYCODE_DPAD_UP -> {
                // Toggles pause on the shared container.
                if (aviContainer!!.isPaused) {
                    aviContainer!!.resume()
                } else {
                    aviContainer!!.pause()
                }
            }
            KEYCODE_DPAD_DOWN -> {
                // Stops a recording in progress, including one that is still starting. Otherwise
                // it toggles overlay visibility in the background, but only when there is overlay
                // text or the overlay is hidden.
                if (recordingInProgress()) {
                    stopRecord() // 正在录像，直接停止
                } else if (machineState.getOsdState().getCurrOsdContent().orEmpty().isNotBlank()
                        || machineState.getOsdState().isOsdHide()) {
                    asyncSubmit {
                        machineState.getOsdState().triggerTextoverlayHide(!machineState.isTextOverlayHide)
                    }
                }
            }
            // LEFT and RIGHT open the lights menu and step the headlight value down or up.
            KEYCODE_DPAD_LEFT -> {
                activeMenuLevel(2)
                setMenuStyle(1)
                mUsbOrSdcardWindow!!.visibility = View.INVISIBLE
                mValueIndicator!!.touch()
                mValueIndicator!!.decreaseValue()
            }
            KEYCODE_DPAD_RIGHT -> {
                activeMenuLevel(2)
                setMenuStyle(1)
                mUsbOrSdcardWindow!!.visibility = View.INVISIBLE
                mValueIndicator!!.touch()
                mValueIndicator!!.increaseValue()
            }
            KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER -> {
                machineState.getOsdState().textOverlayNewLine(resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS);
            }
            KEYCODE_DEL -> {
                machineState.getOsdState().textOverlayDelete();
            }

            KEYCODE_PAGE_UP -> {
                asyncSubmit {
                    machineState.getOsdState().textOverlayPagging(1)
                }
            }
            KEYCODE_PAGE_DOWN -> {
                asyncSubmit {
                    machineState.getOsdState().textOverlayPagging(-1)
                }
            }
            KEYCODE_ESCAPE -> {
                setMenuStyle(2)
                popupInfoMessage(R.string.sentence_are_you_sure_to_erase, false)
                activeMenuLevel(6)
            }
            KEYCODE_BREAK -> {
                // At the top menu level or while editing the overlay, BREAK first leaves zoom;
                // otherwise it returns the menu to level 0.
                if (getMenuActiveLevel() == 0 || inOSDSoftInput) {
                    if (mZoomLevel > 1) {
                        //退出放大
                        mZoomLevel = 1
                        statusSetZoomLevel(mZoomLevel)
                        val scale = getZoomScale(mZoomLevel)
                        mOpenGlRender?.setScale(scale)
                    } else {
                        if (!inputWindowVisible()) {
                            aviContainer?.isStartted
                        }
                    }
                } else {
                    activeMenuLevel(0)
                    setMenuStyle(0)
                }

                // With the input window open, BREAK only clears focus from a non-blank field, and
                // the key is consumed.
                if (isInputWinShown()) {
                    return when (keyCode) {
                        KEYCODE_BREAK, KEYCODE_INSERT -> {
                            if (!isInputFieldBlank()) {
                                clearInputFieldFocus()
                            }
                            true
                        }
                        else -> true
                    }
                }
                // Otherwise it closes all panels, saves the overlay pages if they were being
                // edited, enables the menu again and hands the key to the superclass.
                clearInputFieldFocus()
                mDisplayBarsView?.visibility = View.INVISIBLE
                mValueIndicator?.visibility = View.GONE
                mUsbOrSdcardWindow?.visibility = View.GONE

                if (inOSDSoftInput) {
                    MachineState.getInstance().getOsdState().saveOSDPages()
                }
                inOSDSoftInput = false
                menuDisable(false)

                return super.onKeyDown(keyCode, event)
            }
            KEYCODE_INSERT -> {
                // INSERT appends a newline while the overlay is being edited. Otherwise it toggles
                // the six buttons, which are hidden only when they are visible at menu level 0.
                if (!inputWindowVisible()) {
                    if (inOSDSoftInput) {
                        asyncSubmit {
                            machineState.getOsdState().textOverlayAppend('\n', false)
                        }
                        return true
                    } else {
                        if (mSixBtns!!.visibility == View.VISIBLE && getMenuActiveLevel() == 0) {
                            mSixBtns!!.visibility = View.GONE
                        } else {
                            mSixBtns!!.visibility = View.VISIBLE
                        }
                    }
                }

                if (isInputWinShown()) {
                    return when (keyCode) {
                        KEYCODE_BREAK, KEYCODE_INSERT -> {
                            if (!isInputFieldBlank()) {
                                clearInputFieldFocus()
                            }
                            true
                        }
                        else -> true
                    }
                }

                return true
            }
            KEYCODE_F6 -> {
                // F6 stops an active recording straight away. Otherwise it closes menus and panels
                // as BREAK does, then starts recording.
                if (recordingInProgress()) {
                    recordButtonPressed()
                    return true
                }
                if (isInputWinShown()) return true

                if (getMenuActiveLevel() != 0) {
                    activeMenuLevel(0)
                    setMenuStyle(0)
                }

                clearInputFieldFocus()
                mDisplayBarsView?.visibility = View.INVISIBLE
                mValueIndicator?.visibility = View.GONE
                mUsbOrSdcardWindow?.visibility = View.GONE

                if (inOSDSoftInput) {
                    MachineState.getInstance().getOsdState().saveOSDPages()
                }
                inOSDSoftInput = false
                menuDisable(false)

                recordButtonPressed()
            }
            KEYCODE_F7 -> {
                if (isInputWinShown()) return true

                // Existing files with the pending-rename prefix are deleted, and the same File
                // list is then passed to takeSnapshot. Nothing is captured if the list is empty.
                val images: List<File> = getSaveFilesWithPrefix("WAITING_RENAME_", ".jpg",
                        UIUtilsActivity.MediaType.PICTURE);

                for (file in images) {
                    file.delete()
                }
                if (images.size > 0) {
                    mOpenGlRender?.takeSnapshot(images) {
                        // The completion is posted to the status bar view. It then renames the
                        // pictures, either to a name the user edits or straight to a generated
                        // name.
                        mViewStatusBar.post {
                            var onComplete = HideAndFlashCallback(this)

                            if (mViewStatusBar != null) {
                                mViewStatusBar.flashBackupLabelIfNNecessary()
                            }

                            if (machineState.isRenamePicture) {
                                popupInputField(R.string.save_as, MediaGene.newFileName()) {
                                    newName ->
                                    renamePhotos(images, newName) {
                                        onComplete(it)
                                    }
                                }
                            } else {
                                renamePhotos(images, MediaGene.newFileName()) {
                                    onComplete(it)
                                }
                            }
                        }
                    }
                    com.zalvetia.vcammini.system.Logger.flush()
                }
            }
            KEYCODE_F8 -> {
                // Cycles 1 to 2, 2 to 3 and 3 to 1. For example, 3 % 3 = 0, plus 1 gives 1.
                mZoomLevel %= 3
                mZoomLevel += 1
                statusSetZoomLevel(mZoomLevel)
                val scale = getZoomScale(mZoomLevel)
                mOpenGlRender?.setScale(scale)
            }
            KEYCODE_F9 -> {
                // Toggles voice-over, then runs the Wi-Fi interference check with false.
                machineState.isVoiceOver = !machineState.isVoiceOver
                machineState.checkWifiInterference(false)
            }
            KEYCODE_F10 -> {
                MachineState.getInstance().moveToNextSonde()
                touchImageFlashInfoWin(R.drawable.icon_sonde, MachineState.getInstance().getCurrentSondeText())
            }
            KEYCODE_F11 -> {
                val intent = Intent(this, WifiSetupActivity::class.java)
                this.startActivity(intent)
            }
            KEYCODE_F12 -> {
                machineState.writeToUsb(ControlProtocal.DISTANCE_RESET)
                touchImageFlashInfoWin(R.drawable.icon_zero_dist, R.string.zero_distance)
            }
            else -> {
                // unicodeChar is 0 for keys that produce no character, and those append nothing.
                // TAB is appended as a space, matching how the text box handles a tab.
                val header = event.unicodeChar.toChar()
                val isHardKeyboard = resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                if (header != 0.toChar()) {
                    if (keyCode == KEYCODE_TAB) {
                        asyncSubmit {
                            machineState.getOsdState().textOverlayAppend(' ', isHardKeyboard)
                        }
                    } else {
                        asyncSubmit {
                            machineState.getOsdState().textOverlayAppend(header, isHardKeyboard)
                        }
                    }
                }
                // Unmatched keys reach the superclass only while the six buttons are visible.
                if (mSixBtns!!.visibility == View.VISIBLE) {
                    return super.onKeyDown(keyCode, event)
                }
            }
        }

        return true
    }

    /**
     * Id of the encoder handler that finishes a record start. A non-null value means a start is
     * under way; stopRecordInternal removes the handler.
     */
    internal var startRecordingFrameHandler: Int? = null

    /**
     * Set when a start begins and cleared by stopRecordInternal. Other threads read it.
     */
    @Volatile var recordStarting: Boolean = false
    /**
     * Holds the activity lock throughout. recordingButtonAction gets whether recording is in
     * progress, plus a check that allows a start only when all of these hold: no input window is
     * open, the chip mode is a real one equal to the committed mode, no preview build is running,
     * a camera and renderer exist, and the signal is present. The check also captures the mode for
     * the start action.
     */
    fun recordButtonPressed() = synchronized(this) {
        com.zalvetia.vcammini.system.Logger.flush()
        var cameraMode = CAMERA_MODE.NONE
        val buttonAction = recordingButtonAction(recordingInProgress()) {
            if (isInputWinShown()) return@recordingButtonAction false
            val cameraChip = CameraChip.instance
            cameraMode = cameraChip.checkCameraMode().second
            cameraMode != CAMERA_MODE.NONE && cameraMode == mVideoSurfaceMode &&
                !mCreatingCameraPreview && mCamera != null && mOpenGlRender != null &&
                cameraChip.refreshVideoSignalPresent()
        }
        if (buttonAction == RecordingButtonAction.STOP) {
            stopRecordInternal()
            return@synchronized
        }
        if (buttonAction != RecordingButtonAction.START) {
            logI(Logger.Code.VIDEO, "Recording start ignored: camera/preview unavailable or input dialog active")
            return@synchronized
        }
        Log.d(TAG, "start record: $cameraMode")

        // At least one save root is needed; the second one, if present, is kept as the backup.
        val mediaRoots: List<File>? = getSaveRoots(UIUtilsActivity.MediaType.VIDEO)
        if (mediaRoots.isNullOrEmpty()) return@synchronized

        val backupRoot: File? = when {
            mediaRoots.size > 1 -> mediaRoots[1]
            else -> null
        }

        // The actual start happens on the next encoded frame. The handler runs
        // RecordButtonPressedAction under the activity lock, and only while the guard token is
        // still current. A stop in between therefore turns it into a no-op.
        recordStarting = true
        val startToken = recordingStartGuard.begin()
        mOpenGlRender?.changeRecordingState(true)

        startRecordingFrameHandler = mOpenGlRender?.encodedFrameHandlerManager?.addHandler { data, sps, pps, ts ->
            synchronized(this) { recordingStartGuard.runIfCurrent(startToken,
                RecordButtonPressedAction(sps, pps, this, mediaRoots, backupRoot, cameraMode, data, ts)) }
        }
    }

    @Synchronized
    fun forceStopRecord() {
        com.zalvetia.vcammini.system.Logger.flush()
        Log.d(TAG, "force stop record")
        stopRecordInternal()
    }

    @Synchronized
    fun stopRecord() {
        com.zalvetia.vcammini.system.Logger.flush()
        Log.d(TAG, "stop record")
        stopRecordInternal()
    }

    /**
     * Cancels any pending start and removes its frame handler. It then sets the renderer's
     * recording state to whether stream clients exist, and ends the container only if it had
     * started. Callers hold the activity lock.
     */
    private fun stopRecordInternal() {
        recordingStartGuard.cancel()
        recordStarting = false
        startRecordingFrameHandler?.let {
            mOpenGlRender?.encodedFrameHandlerManager?.removeHandler(it)
            startRecordingFrameHandler = null
        }
        mOpenGlRender?.changeRecordingState(StreamHub.hasClients())
        //停止录像
        if (aviContainer != null && aviContainer!!.isStartted) {
            aviContainer!!.end()
        }
    }

    /**
     * Counts a start that has not reached the container yet, so a second press stops it instead of
     * starting twice.
     */
    private fun recordingInProgress(): Boolean {
        if (recordStarting || startRecordingFrameHandler != null) return true
        return aviContainer != null && aviContainer!!.isStartted
    }

    @JvmField
    var inOSDSoftInput = false

    /**
     * Events arrive on whichever thread notifies MachineState, so UI work is posted to the main
     * thread. data must be an Int, and codes not listed are ignored.
     */
    override fun update(observable: Observable, data: Any) {
        when(data as Int) {
            20 ->{
                val progress = MachineState.getInstance().updateProgress
                // For code 20, a non-negative update progress stops recording first. The progress
                // bar is then updated, and a negative value hides it.
                if (progress >= 0) {
                    progressBar.post {
                        forceStopRecord()
                    }
                }
                progressBar.post {
                    setProgressBar(progress, MachineState.getInstance().updateStatus)
                }
            }
            42 -> {
                Log.d(TAG, "FLAG_VIDEO_PRESENT_CHANGE")
            }

            46 -> {
                if (MachineState.getInstance().showShutdownCounter) {
                    // For code 46 with the counter requested, the counter starts only once,
                    // guarded by mShutdownCounterFuture. The screen is brought forward or reset to
                    // menu level 0, and recording is stopped.
                    if (mShutdownCounterFuture == null) {
                        runOnUiThread {
                            //move back to record activity
                            if (inRecordPage) {
                                // Already on this screen: menus and panels are reset in place.
                                if (getMenuActiveLevel() != 0) {
                                    activeMenuLevel(0)
                                    setMenuStyle(0)
                                }

                                clearInputFieldFocus()
                                mDisplayBarsView?.visibility = View.INVISIBLE
                                mValueIndicator?.visibility = View.GONE
                                mUsbOrSdcardWindow?.visibility = View.GONE

                                if (inOSDSoftInput) {
                                    MachineState.getInstance().getOsdState().saveOSDPages()
                                }
                                inOSDSoftInput = false
                                menuDisable(false)
                            } else {
                                Log.d(TAG, "return to Record activity")

                                val intent = Intent(this, RecordActivity::class.java)
                                // CLEAR_TOP with SINGLE_TOP returns to the existing instance
                                // instead of stacking a new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)

                                activeMenuLevel(0)
                                setMenuStyle(0)
                            }
                        }

                        //start the recycle task for shutdown counter
                        mShutdownCounterFuture = Executor.getInstance().scheduleAtFixedRate(
                            {
                                try {
                                    val textPrefix = resources.getString(R.string.sentence_battery_low)
                                    // For example, 600 shows 10:00 and 59 shows 00:59. After 00:00
                                    // is shown the value drops to -1 and poweroff is called.
                                    val timeSuffix = String.format("%02d:%02d", timeRemain / 60, timeRemain % 60)
                                    val textToWin = textPrefix + timeSuffix
                                    updateShutdownCounter(textToWin)

                                    timeRemain -= 1
                                    if (timeRemain < 0) {
                                        MachineState.getInstance().poweroff()
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Exception raised in shutdown counter", e)
                                }
                            }, 0, 1, TimeUnit.SECONDS)
                        forceStopRecord()
                    }
                } else {
                    // When the counter is no longer requested, it is cancelled, hidden and reset
                    // to 600.
                    if (mShutdownCounterFuture != null) {
                        mShutdownCounterFuture?.cancel(true)
                        mShutdownCounterFuture = null
                        hideShutdownCounter()
                        timeRemain = 600
                    }
                }
            }

            69 -> {
                forceStopRecord()
            }
            70 -> {
                stopRecord()
            }
            71 -> {
                // Codes 71 and 73 set a flag and wait 3500 ms. The format prompt appears only if
                // the matching clear code (72 or 74) has not reset the flag in the meantime. A
                // repeat while the flag is set is ignored.
                if (unsupportedUSBDriver) {
                    return
                }
                unsupportedUSBDriver = true
                var handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (unsupportedUSBDriver) {
                        runOnUiThread {
                            usbFormatShow = true

                            //move back to record activity
                            if (inRecordPage) {
                                if (getMenuActiveLevel() != 0) {
                                    activeMenuLevel(0)
                                    setMenuStyle(0)
                                }

                                clearInputFieldFocus()
                                mDisplayBarsView?.visibility = View.INVISIBLE
                                mValueIndicator?.visibility = View.GONE
                                mUsbOrSdcardWindow?.visibility = View.GONE

                                if (inOSDSoftInput) {
                                    MachineState.getInstance().getOsdState().saveOSDPages()
                                }
                                inOSDSoftInput = false
                                menuDisable(false)
                            } else {
                                Log.d(TAG, "return to Record activity")

                                val intent = Intent(this, RecordActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)

                                activeMenuLevel(0)
                                setMenuStyle(0)
                            }

                            var okString = resources.getString(R.string.sentence_are_you_sure_to_format_unknow_usb)
                            popupInfoMessage(okString, false)
                            activeMenuLevel(7)
                            setMenuStyle(0)
                        }
                    }
                }, 3500)
            }
            72 -> {
                // Clears the flag. If the prompt was shown, it is hidden and the menu returns to
                // level 0.
                if (unsupportedUSBDriver) {
                    unsupportedUSBDriver = false
                    runOnUiThread {
                        if (usbFormatShow) {
                            usbFormatShow = false
                            hideInfoMessage()
                            activeMenuLevel(0)
                            setMenuStyle(0)
                        }
                    }
                }
            }
            73 -> {
                if (unsupportedSDDriver) {
                    return
                }
                unsupportedSDDriver = true
                var handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (unsupportedSDDriver) {
                        runOnUiThread {
                            sdcardFormatShow = true

                            //move back to record activity
                            if (inRecordPage) {
                                if (getMenuActiveLevel() != 0) {
                                    activeMenuLevel(0)
                                    setMenuStyle(0)
                                }

                                clearInputFieldFocus()
                                mDisplayBarsView?.visibility = View.INVISIBLE
                                mValueIndicator?.visibility = View.GONE
                                mUsbOrSdcardWindow?.visibility = View.GONE

                                if (inOSDSoftInput) {
                                    MachineState.getInstance().getOsdState().saveOSDPages()
                                }
                                inOSDSoftInput = false
                                menuDisable(false)
                            } else {
                                Log.d(TAG, "return to Record activity")

                                val intent = Intent(this, RecordActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)

                                activeMenuLevel(0)
                                setMenuStyle(0)
                            }

                            var okString = resources.getString(R.string.sentence_are_you_sure_to_format_unknow_sdcard)
                            popupInfoMessage(okString, false)
                            activeMenuLevel(7)
                            setMenuStyle(0)
                        }
                    }
                }, 3500)
            }
            74 -> {
                if (unsupportedSDDriver) {
                    unsupportedSDDriver = false
                    runOnUiThread {
                        if (sdcardFormatShow) {
                            sdcardFormatShow = false
                            hideInfoMessage()
                            activeMenuLevel(0)
                            setMenuStyle(0)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Set by codes 71 and 73 and cleared by 72 and 74; the SD card pair works the same way.
     */
    var unsupportedUSBDriver = false

    var unsupportedSDDriver = false

    /**
     * True while the matching format prompt is on screen.
     */
    var usbFormatShow = false

    var sdcardFormatShow = false

    /**
     * Shutdown counter task. Non-null means the counter is running.
     */
    private var mShutdownCounterFuture: ScheduledFuture<*>? = null

    /**
     * Keeps the box holding a single 'a'. A typed character lands after it (for example "ax"), and
     * index 1 is forwarded to the overlay: CR or LF as a newline, tab as a space. If the box
     * empties on a soft keyboard, a delete is forwarded. The text is then reset to 'a', and
     * mInCallback stops that reset from running the handler again.
     */
    private fun initForKeyboardTextbox(forKeyboard: EditText?) {
        forKeyboard!!.text.clear()
        forKeyboard.append("a")
        forKeyboard.addTextChangedListener(object : TextWatcher {
            private var mInCallback = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable) {

                if (mInCallback) {

                    return
                }
                val newValue = s.toString()
                val isHardKeyboard = resources.configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                if (newValue.length > 1) {
                    if (newValue[1] == '\n' || newValue[1] == '\r') {
                        machineState.getOsdState().textOverlayNewLine(isHardKeyboard)
                    } else if (newValue[1] == '\t') {
                        machineState.getOsdState().textOverlayAppend(' ', isHardKeyboard)
                    } else {
                        machineState.getOsdState().textOverlayAppend(newValue[1], isHardKeyboard)
                    }
                } else if (newValue.length < 1 && !isHardKeyboard) {
                    machineState.getOsdState().textOverlayDelete()
                }

                // keep a single placeholder character in the box
                mInCallback = true
                s.replace(0, s.length, "a")
                mInCallback = false
            }
        })

        forKeyboard.onFocusChangeListener = FocusSelectionListener(forKeyboard)

    }

    /**
     * SurfaceTexture manager 回调 handler
     */
    inner class CameraHandler(activity: RecordActivity) : Handler() {
        /**
         * Passed to each GLSurfaceRenderer. A message with what 0 carries the SurfaceTexture to
         * attach to the camera. The activity is held through a WeakReference, and once
         * invalidateHandler clears it or it is collected, messages are logged and dropped.
         */
        private var mWeakActivity: WeakReference<RecordActivity>? = null

        fun invalidateHandler() {
            mWeakActivity!!.clear()
        }

        init {
            mWeakActivity = WeakReference(activity)
        }

        override fun handleMessage(inputMessage: Message) {
            val what = inputMessage.what
            if (mWeakActivity!!.get() == null) {
                Log.e(TAG, "In CameraHandler, the activity ref is null!! msg: $what")
            }
            val activity = mWeakActivity!!.get() ?: return
            if (what == GLSurfaceRenderer.MSG_SET_SURFACE_TEXTURE) {

                val st = inputMessage.obj as SurfaceTexture


                activity.handleSetSurfaceTexture(st)
            }
        }
    }

    /**
     * call back when surface change
     * @param st
     */
    private fun handleSetSurfaceTexture(st: SurfaceTexture) {
        // Second phase of createVideoSurface, run on the main thread. If setPreviewTexture fails,
        // only the build flag is cleared and the mode stays uncommitted. On success the inspector
        // starts before startPreview. Then the requested mode is committed and the build flag
        // cleared, which lets the poll loop run again.
        val camera = mCamera ?: run {
            mCreatingCameraPreview = false
            return
        }
        val w = camera.parameters.getPictureSize().width
        val h = camera.parameters.getPictureSize().height
        Log.d(TAG, "handleSetSurfaceTexture, set bufferSize to $w x $h")
        // Sized to the camera's picture size, which openCamera set equal to the preview size.
        st.setDefaultBufferSize(w, h)

        try {
            camera.setPreviewTexture(st)
        } catch (ioe: IOException) {
            Log.e(TAG, "Failed to set preview texture!", ioe)
            mCreatingCameraPreview = false
            return // exception, so return.
        }

        activePreviewTexture = st
        frameInspector.start()
        camera.startPreview()

        mVideoSurfaceMode = newCameraMode
        mCreatingCameraPreview = false
        logI(Logger.Code.VIDEO, "Finish camera mode change: $mVideoSurfaceMode")
        Log.d(TAG, "Finish camera mode change")
    }

    @Synchronized
    private fun recoverSplitImage(epoch: Int) {
        // Runs on the UI thread through the inspector's callback. It restarts capture only if the
        // epoch still belongs to the current inspector generation and the chip's cached mode
        // equals the committed one. Real mode changes are left to the poll loop.
        if (!frameInspector.isCurrent(epoch)) {
            logI(Logger.Code.VIDEO, "Split-image recovery skipped: stale generation")
            return
        }
        if (CameraChip.instance.cameraModeCached != mVideoSurfaceMode) {
            logI(Logger.Code.VIDEO, "Split-image recovery skipped: mode change pending")
            return
        }
        restartCaptureInPlace("split_image")
    }

    /** Reopen the current capture path without leaving the recording route. */
    @Synchronized
    private fun restartCaptureForSignalRecovery(reason: String) = restartCaptureInPlace(reason)

    @Synchronized
    private fun restartCaptureInPlace(reason: String) {
        // Reopens the camera at the same size and frame rate and reattaches it to the existing
        // SurfaceTexture, so the renderer, GL view and recording handlers stay in place. It needs
        // an open camera, a texture and a real committed mode, and it checks the signal again
        // before changing anything.
        val oldCamera = mCamera ?: return
        val previewTexture = activePreviewTexture ?: return
        val cameraMode = mVideoSurfaceMode ?: return
        if (mCreatingCameraPreview || isFinishing || cameraMode == CAMERA_MODE.NONE) {
            logI(Logger.Code.VIDEO, "Capture restart ($reason) skipped: mode change or activity closing")
            return
        }

        if (!CameraChip.instance.refreshVideoSignalPresent()) {
            modeSettle.reset()
            logI(Logger.Code.VIDEO, "Capture restart ($reason) skipped: no signal at reopen")
            return
        }

        val captureWidth = mVideoWidth
        val captureHeight = mVideoHeight
        // The frame rate is read from the old camera before it is released.
        val fps = oldCamera.parameters.previewFrameRate
        val started = SystemClock.elapsedRealtime()
        mCreatingCameraPreview = true
        logI(Logger.Code.VIDEO, "Capture restart ($reason) begin mode=$cameraMode recording=$recordStarting")
        // Chip events are polled with tags before and after, so the logs bracket the restart.
        CameraChip.instance.pollVideoSignalEvents(true, "recovery_before")
        try {
            releaseCamera()
            openCamera(captureWidth, captureHeight, fps)
            val reopened = mCamera ?: throw IOException("Camera reopen returned null")
            reopened.setPreviewTexture(previewTexture)
            // releaseCamera cleared the texture reference, so it is set again here.
            activePreviewTexture = previewTexture
            frameInspector.start()
            reopened.startPreview()
            // A successful restart clears the loss and settle history, so the new capture starts
            // from NORMAL.
            signalLossPolicy.reset()
            modeSettle.reset()
            lastSignalDecision = Tp2825SignalLossPolicy.Decision.NORMAL
            logI(Logger.Code.VIDEO, "Capture restart ($reason) done duration_ms=${SystemClock.elapsedRealtime() - started}; awaiting image inspection")
        } catch (e: Exception) {
            // On failure the camera is released and the committed mode is forgotten. The next
            // settled poll then sees a difference and rebuilds the surface.
            logI(Logger.Code.VIDEO, "Capture restart ($reason) failed: ${e.message}")
            try { releaseCamera() } catch (ignored: Exception) {}
            modeSettle.reset()
            mVideoSurfaceMode = null
        } finally {
            // Cleared on every path, so the poll loop and record start are not left blocked.
            mCreatingCameraPreview = false
            CameraChip.instance.pollVideoSignalEvents(true, "recovery_after")
        }
    }

    private fun setProgressBar(progress: Int, status: String) {
        // Negative progress hides the bar. Otherwise, for example, 42 with status "x" shows "42%
        // x" with the bar at 42. While the bar is visible, onKeyDown swallows all keys.
        if (progress < 0) {
            progressBar.visibility = View.GONE
            return
        }

        progressStatus.text = "$progress% $status"
        progressValue.progress = progress
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Decision from the previous poll tick. It is compared with the new one so HOLD is logged
     * once, and it resets to NORMAL on stop and after a restart.
     */
    @Volatile
    private var lastSignalDecision = Tp2825SignalLossPolicy.Decision.NORMAL

    /**
     * Thrown only by openCamera when the chip reports no signal. createVideoSurface treats it as a
     * deferral rather than a failure.
     */
    private class SignalNotLockedException : IOException("Decoder lacks HLOCK/VDET or reports loss; deferring Camera.open")

}
