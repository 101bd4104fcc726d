/*
 * Renders camera frames from a shared GL texture into a hardware video encoder's input surface on
 * a dedicated looper thread, then passes the encoded output to registered handlers. Public methods
 * only post messages to that thread's EncoderHandler, which calls the private handle methods, so
 * all EGL, GL and encoder work happens on one thread in posting order. Callers must call
 * startEncoding first, since it spawns the thread and blocks until the handler exists. They then
 * call frameAvailable once per frame and finish with stopEncoding. mReadyFence guards the ready
 * and running flags that this start-up and shutdown handshake relies on.
 */
package com.zalvetia.vcam.shared.media

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.opengl.EGLContext
import android.opengl.GLES20
import android.opengl.GLException
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.android.grafika.VideoEncoderCore
import com.android.grafika.gles.EglCore
import com.android.grafika.gles.Texture2dProgram
import com.android.grafika.gles.WindowSurface
import com.zalvetia.vcam.shared.Executor
import com.zalvetia.vcam.shared.Utils
import com.zalvetia.vcam.shared.media.gles.FullFrameManipRect
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.IntBuffer
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

class GLSurfaceEncoder(val expectedFps:Int) :  Runnable {

    // Handler of the encoder thread; null while the thread isn't running.
    @Volatile
    private var mHandler: EncoderHandler? = null

    // Encoder
    private var mVideoEncoder: VideoEncoderCore? = null

    // This is the GL context we're going to use.
    private var mEglCore: EglCore? = null

    private var mInputWindowSurface: WindowSurface? = null
    private var mFullScreen: FullFrameManipRect? = null
    private val mTransform = FloatArray(16)

    var mWidth = 0
        private set
    var mHeight = 0
        private set
    // kept for the drawing rectangle that handleUpdateSharedContext builds again
    private var mWidthScale = 1f

    private var mFrameNum = 0
    private val mReadyFence = Object() // guards ready/running
    private var mReady:Boolean = false
    private var mRunning:Boolean = false

    private var realTimeFps = 0
    /**
     * Called on the encoder thread by prepareEncoder with width, height and the scaled width; for
     * example, 1280 and 0.75 give 960.
     */
    var onEncodingConfigChange: (Int,Int, Int)->Unit = { _, _, _ ->

    }

    fun getSpsPps() = mVideoEncoder?.getSpsPps()
    fun getPps() = mVideoEncoder?.getPpsBytes()
    fun getSps() = mVideoEncoder?.getSpsBytes()

    /**
     * Releases only the encoder; the EGL core, window surface and drawing rectangle are released
     * by releaseEncoder.
     */
    fun release(){
        mVideoEncoder?.release()
    }


    private var mSnapshotFiles:List<File>? = null
    private var mSnapshotDoneCb:()->Unit = {}
    /**
     * Only stores a one-shot request; the next handled frame consumes it in handleFrameAvailable,
     * which then resets both fields.
     */
    fun takeSnapshot(files:List<File>, cb: () -> Unit){
            mSnapshotFiles = files
            mSnapshotDoneCb = cb
    }

    fun startEncoding(config: EncoderConfig) {
        Log.i(TAG, "Start encoding: $config")
        // wait() releases the monitor, so run() can take it, set mReady and notify; the loop
        // guards against spurious wakeups.
        synchronized(mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running")
                return
            }
            mRunning = true
            Thread(this, "TextureMovieEncoder").start()
            while (!mReady) {
                try {
                    mReadyFence.wait()
                } catch (e: InterruptedException) {
                }
            }
        }
        // Posted only after the handshake, so mHandler has been set by run() by this point.
        mHandler?.sendMessage(mHandler!!.obtainMessage(MSG_START_RECORDING, config))
    }
    fun updateVideoSize(config: EncoderConfig){
        Log.i(TAG, "Update encoding configure $config")
        mHandler?.sendMessage(mHandler!!.obtainMessage(MSG_UPDATE_VIDEO_SIZE, config))
    }
    fun stopEncoding() {
        // The looper handles messages in posting order, so the final drain and release finish
        // before the quit ends the thread.
        mHandler?.sendMessage(mHandler!!.obtainMessage(MSG_STOP_RECORDING))
        mHandler?.sendMessage(mHandler!!.obtainMessage(MSG_QUIT))
    }

    fun clearFrameHandlers() = synchronized(mEncodedFrameHandlers) { mEncodedFrameHandlers.clear() }
    fun isEncoding(): Boolean {
        synchronized(mReadyFence) { return mRunning }
    }

    fun updateSharedContext(sharedContext: EGLContext) {
        mHandler?.sendMessage(mHandler!!.obtainMessage(MSG_UPDATE_SHARED_CONTEXT,
                sharedContext))
    }

    /**
     * Applies only to the encoder instance that exists at call time.
     */
    fun  setEncodedDataCallback(cb:Utils.EncodedVideoDataCallback){
        mVideoEncoder?.setMuxerCallback(cb)
    }

    /**
     * Insertion-ordered, so handlers are invoked in the order they were registered.
     */
    private val mEncodedFrameHandlers = LinkedHashMap<Int, (mediaData: ByteArray?, sps: ByteArray?, pps: ByteArray?, timeStamp:Long) -> Unit>()

    // Last id handed out, so ids stay unique after removals
    private var mLastHandlerId = 0

    /**
     * Ids start at 1 and are never reused, because mLastHandlerId only grows.
     */
    fun addEncodedFrameHandler(hd: (mediaData: ByteArray?, sps: ByteArray?, pps: ByteArray?,  timeStamp: Long) -> Unit): Int {
            synchronized(mEncodedFrameHandlers) {
                mLastHandlerId += 1
                mEncodedFrameHandlers[mLastHandlerId] = hd
                return mLastHandlerId
            }
    }

    fun removeEncodedFrameHandler(id: Int) {
         synchronized(mEncodedFrameHandlers) {
             mEncodedFrameHandlers.remove(id)
         }
    }

    /**
     * Frames that arrive before the thread is ready are dropped; the texture id travels in arg1
     * and the transform travels in obj.
     */
    fun frameAvailable(st: SurfaceTexture, texture:Int, transform: FloatArray) {
        synchronized(mReadyFence) {
            if (!mReady) {
                Log.e(TAG, "not ready fence")
                return
            }
        }
        mHandler?.let {
            it.sendMessage(it.obtainMessage(MSG_FRAME_AVAILABLE,
                    texture, 0, transform))
        }
    }

    /**
     * Requires prepareEncoder to have run already; otherwise the !! throws.
     */
    fun getMediaFormat(): MediaFormat = mVideoEncoder!!.getMediaFormat()

    /**
     * Looper.prepare must come before EncoderHandler is built, because Handler() binds to the
     * current thread's looper.
     */
    override fun run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare()
        synchronized(mReadyFence) {
            mHandler = EncoderHandler(this)
            mReady = true
            mReadyFence.notify()
        }
        Looper.loop()
        Log.d(TAG, "Encoder thread exiting")
        // Clearing both flags and the handler lets a later startEncoding spawn a fresh thread.
        synchronized(mReadyFence) {
            mReady = false
            mRunning = false
            mHandler = null
        }
    }

    /**
     * A size change is a full teardown and rebuild: the encoder and EGL objects are recreated at
     * the new size.
     */
    private fun handleUpdateVideoSize(config:EncoderConfig) {
        Log.d(TAG, "handleUpdateVideoSize: $config")
        handleStopRecording()
        handleStartRecording(config)
    }

    /**
     * Starts recording.
     */
    private fun handleStartRecording(config: EncoderConfig) {
        Log.d(TAG, "handleStartRecording $config")
        mFrameNum = 0
        // The bit rate is scaled relative to 30 fps; for example, 4,000,000 at 60 fps becomes
        // 8,000,000, and at 15 fps it becomes 2,000,000.
        prepareEncoder(config.mEglContext, config.mWidth, config.mHeight, config.mWidthScale, (config.mBitRate * (expectedFps/30.0)).toInt())
        Thread.sleep(2000)
    }


    val lastestFrameIdx = AtomicLong()
    private val fpsCalculator = FpsCalculator(2)
    private val bitrateCalculator = BitrateCaculator(2)
    private val texturesLocker = Object()


    /**
     * Handles frame available
     */
    private fun handleFrameAvailable(transform: FloatArray, texture:Int) {
        // Pending encoder output is drained before the new frame is submitted, with false marking
        // this as a per-frame drain.
        mVideoEncoder?.drainEncoder(false, System.currentTimeMillis())

        // Drawing holds texturesLocker, so it cannot overlap other work run through lockTextures.
        lockTextures {
            GLES20.glViewport(0, 0, mWidth, mHeight)
            mFullScreen?.drawFrameWithMvp(texture, transform)
        }

        // Runs after drawing and before swapBuffers, so glReadPixels reads the frame just drawn.
        mSnapshotFiles?.let { snapshot ->
            performSnapshot(snapshot.map { it.path }, mSnapshotDoneCb)
            mSnapshotFiles = null
            mSnapshotDoneCb = {}
        }

        mInputWindowSurface?.swapBuffers()

        fpsCalculator.touch()
        fpsCalculator.print(90, "GLSurfaceEncoder -> Encode FPS")
    }

    /**
     * The pixels are read on the GL thread, but JPEG writing runs on the Executor so the encoder
     * thread is not held up. If the path list is empty or the read fails, cb is never called.
     */
    private fun performSnapshot(pathes:List<String>, cb: () -> Unit) {
        if(pathes.isEmpty()) return
        val snap = createBitmapFromGLSurface(0, 0, mWidth, mHeight)
        if(snap == null)return
        Executor.getInstance().submit {
            // A failure on one path is logged and the loop continues with the remaining paths; the
            // bitmap is recycled only after all of them.
            for (p in pathes) {
                var snapOut: FileOutputStream? = null
                try {
                    snapOut = FileOutputStream(File(p))
                    snap.compress(Bitmap.CompressFormat.JPEG, 100, snapOut)
                } catch (ex: Exception) {
                    Log.e(TAG, ex.message, ex)
                } finally {
                    try {
                        snapOut?.close()
                    } catch (ex: Exception) {
                    }
                }
            }
            snap.recycle()
            cb()
        }
    }

    /**
     * Handles a request to stop encoding.
     */
    private fun handleStopRecording() {
        Log.d(TAG, "handleStopRecording")
        // This final drain passes true, unlike the per-frame drains in handleFrameAvailable,
        // before everything is released.
        mVideoEncoder?.drainEncoder(true, System.currentTimeMillis())
        releaseEncoder()
    }

    /**
     * Tears down the EGL surface and context we've been using to feed the MediaCodec input
     * surface, and replaces it with a new one that shares with the new context.
     *
     *
     * This is useful if the old context we were sharing with went away (maybe a GLSurfaceView
     * that got torn down) and we need to hook up with the new one.
     */
    private fun handleUpdateSharedContext(newSharedContext: EGLContext) {
        Log.d(TAG, "handleUpdatedSharedContext $newSharedContext")

        // Release the EGLSurface and EGLContext.
        mInputWindowSurface?.releaseEglSurface()
        mFullScreen?.release(false)
        mEglCore?.release()

        // Create a new EGLContext and recreate the window surface.
        mEglCore = EglCore(newSharedContext, EglCore.FLAG_RECORDABLE)
        mInputWindowSurface?.recreate(mEglCore)
        mInputWindowSurface?.makeCurrent()


        // Create new programs and such for the new context.
        mFullScreen = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D))
        mFullScreen?.setSize(mWidth, mHeight, mWidthScale, -1f)
    }


    /**
     * Get Real TimeFps
     */
    fun getRealTimeFps() = fpsCalculator.getRealTimeFps()


    /**
     * The encoder is created first because its input surface backs the WindowSurface. makeCurrent
     * must precede building the program, since shader compilation needs a current context.
     */
    private fun prepareEncoder(sharedContext: EGLContext, width: Int, height: Int, widthScale:Float, bitRate: Int) {
        mWidth = width
        mHeight = height
        mWidthScale = widthScale
        try {
            mVideoEncoder = VideoEncoderCore(mWidth, mHeight, bitRate)
        } catch (ioe: Exception) {
            // Any encoder construction failure surfaces as a RuntimeException on the encoder
            // thread.
            throw RuntimeException(ioe)
        }

        mVideoEncoder!!.setDataCallback { data, timestamp ->
            synchronized(mEncodedFrameHandlers) {
                for(hd in mEncodedFrameHandlers.values) {
                    // With one handler, the encoder's buffer is passed as is; with several, each
                    // receives its own clone so no handler sees another's changes.
                    if(mEncodedFrameHandlers.size == 1) {
                        hd(data, getSps(), getPps(), timestamp)
                    }else{
                        hd(data.clone(), getSps(), getPps(), timestamp)
                    }
                }
            }


            bitrateCalculator.addBytes(data.size)
            bitrateCalculator.printBitRate(60)
        }

        mEglCore = EglCore(sharedContext, EglCore.FLAG_RECORDABLE)
        mInputWindowSurface = WindowSurface(mEglCore, mVideoEncoder?.getInputSurface(), true)
        mInputWindowSurface?.makeCurrent()
        mFullScreen = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D))
        mFullScreen?.setSize(width, height, widthScale, -1f)
        Log.d(TAG, "prepareEncoder, $width x $height @ $widthScale")
        onEncodingConfigChange(width, height, (width * widthScale).toInt())
    }

    fun setRotation(d:Int){
        mFullScreen?.setRotation(d)
    }

    /**
     * Releases the encoder first, then the window surface, the drawing rectangle and the EGL core,
     * nulling each field so a later prepareEncoder starts fresh.
     */
    private fun releaseEncoder() {
        mVideoEncoder?.release()

        if (mInputWindowSurface != null) {
            mInputWindowSurface?.release()
            mInputWindowSurface = null
        }
        if (mFullScreen != null) {
            mFullScreen?.release(false)
            mFullScreen = null
        }
        if (mEglCore != null) {
            mEglCore?.release()
            mEglCore = null
        }
    }


    /**
     * Draws a box, with position offset.
     */
    private fun drawBox(posn: Int) {
        val width: Int = mInputWindowSurface!!.getWidth()
        // The box slides four pixels per step and wraps; for example, width 1280 and posn 400 give
        // 1600 % 1230 = 370.
        val xpos = posn * 4 % (width - 50)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        GLES20.glScissor(xpos, 0, 100, 100)
        GLES20.glClearColor(1.0f, 0.0f, 1.0f, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }

    /**
     * Generate a bitmap from the current GL surface, flipping it vertically
     * and swapping the red and blue channels.
     *
     * @param x
     * @param y
     * @param w
     * @param h
     * @return Returns a the bitmap or null.
     */
    private fun createBitmapFromGLSurface(x: Int, y: Int, w: Int, h: Int): Bitmap? {
        val bitmapBuffer = IntArray(w * h)
        val bitmapSource = IntArray(w * h)
        val intBuffer: IntBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)
        try {
            GLES20.glFinish()
            // glFinish makes rendering complete before the read; rows come back bottom-up, so the
            // loop writes row i to row h-i-1.
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer)
            var offset1: Int
            var offset2: Int
            for (i in 0 until h) {
                offset1 = i * w
                offset2 = (h - i - 1) * w
                for (j in 0 until w) {
                    val texturePixel = bitmapBuffer[offset1 + j]
                    val blue = texturePixel shr 16 and 0xff
                    val red = texturePixel shl 16 and 0x00ff0000
                    // The mask keeps bits 24-31 and 8-15, and red and blue trade places; for
                    // example, 0x11223344 becomes 0x11443322.
                    val pixel = texturePixel and -0xff0100 or red or blue
                    bitmapSource[offset2 + j] = pixel
                }
            }
        } catch (e: GLException) {
            Utils.logException(e)
            return null
        }
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Handler for EncoderThread.  Used for messages sent from the UI thread (or whatever
     * is driving the encoder) to the encoder thread.
     */
    inner class EncoderHandler(encoder: GLSurfaceEncoder) : Handler() {
        private val mWeakEncoder = WeakReference(encoder)
        override fun handleMessage(inputMessage: Message) {
            val what = inputMessage.what
            val `object` = inputMessage.obj
            val encoder = mWeakEncoder.get()
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null")
                return
            }
            when (what) {
                MSG_START_RECORDING -> encoder.handleStartRecording(`object` as EncoderConfig)
                MSG_STOP_RECORDING -> encoder.handleStopRecording()
                MSG_FRAME_AVAILABLE -> {
                    val tr = `object` as FloatArray
                    encoder.handleFrameAvailable(tr, inputMessage.arg1)
                }
                MSG_UPDATE_SHARED_CONTEXT -> encoder.handleUpdateSharedContext(inputMessage.obj as EGLContext)
                MSG_QUIT -> Looper.myLooper()!!.quit()
                MSG_UPDATE_VIDEO_SIZE -> encoder.handleUpdateVideoSize(`object` as EncoderConfig)
                else -> throw RuntimeException("Unhandled msg what=$what")
            }
        }

    }

    /**
     * mWidthScale goes to the drawing rectangle's setSize and to the scaled width reported through
     * onEncodingConfigChange.
     */
    data class EncoderConfig(val mWidth:Int, val mHeight:Int, val mWidthScale:Float, val mBitRate: Int, val mEglContext: EGLContext){
    }

    /**
     * Runs function while holding texturesLocker, the same lock handleFrameAvailable takes while
     * drawing.
     */
    fun lockTextures(function: () -> Unit) {
        synchronized(texturesLocker) {
            function()
        }
    }


    companion object {
        private const val TAG = "GLSurfaceEncoder"


        private const val debugFrameRate = false

        private const val VERBOSE = false

        /**
         * These are the what codes dispatched by EncoderHandler, and each must be distinct.
         */
        private const val MSG_START_RECORDING = 0
        private const val MSG_STOP_RECORDING = 1
        private const val MSG_FRAME_AVAILABLE = 2
        private const val MSG_UPDATE_SHARED_CONTEXT = 4
        private const val MSG_QUIT = 5
        private const val MSG_UPDATE_VIDEO_SIZE = 7
    }
}
