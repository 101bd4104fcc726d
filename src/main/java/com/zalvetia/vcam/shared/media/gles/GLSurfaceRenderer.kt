/*
 * Renders camera frames on the GLSurfaceView thread. Each camera frame arrives through an
 * external-texture SurfaceTexture and is composited with an OSD layer that is painted through a
 * Canvas onto a second SurfaceTexture. The result goes into one framebuffer of a ring of QUEUE_LEN
 * framebuffers. That buffer texture is then drawn to the view with colour adjustments and, while
 * recording, handed to a TextureEncoder thread whose output goes to encodedFrameHandlerManager.
 * onSurfaceCreated must run first: it builds every GL object and posts the video SurfaceTexture
 * through handler. Size, recording and snapshot requests only set fields, which the next
 * onDrawFrame applies on the GL thread.
 */
package com.zalvetia.vcam.shared.media.gles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.util.Log
import android.view.Surface
import com.android.grafika.gles.Texture2dProgram
import com.zalvetia.vcam.shared.Executor
import com.zalvetia.vcam.shared.Utils
import com.zalvetia.vcam.shared.domain.Model.GLES
import com.zalvetia.vcam.shared.media.FpsCalculator
import com.zalvetia.vcam.shared.media.OsdDrawer
import com.zalvetia.vcam.shared.media.ParameterAdjustment
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * mDrawSurface decides whether the composited frame is also drawn to the view. maxWidth and
 * maxHeigh cap the video size given to setVideoSize.
 */
class GLSurfaceRenderer(
    val openGlView: GLSurfaceView,
    val handler: Handler,
    private val mDrawSurface: Boolean,
    var renderDefaults: RenderParameters,
    /** encode only every second rendered frame */
    private val halfFpsEncoding: Boolean = false,
    private val bitRateScale: Float = 1f,
    private val maxWidth: Int = 1920,
    private val maxHeigh: Int = 1080,
    ) :
    ParameterAdjustment(),
    GLSurfaceView.Renderer {

    /**
     * These are the base values. The Int setters add value/20 to hue, saturation and luminance,
     * and value/10 to red, green and blue. For example, saturation 1.0 with value 4 becomes 1.2.
     */
    data class RenderParameters(
        val hue: Float,
        val saturation: Float,
        val luminance: Float,
        val red: Float,
        val green: Float,
        val blue: Float,
    )

    companion object {
        private const val TAG = "GLSurfaceRenderer"

        private const val ENCODING_OFF = 0
        private const val ENCODING_ON = 1
        private const val RECORDING_RESUMED = 2

        /**
         * The message obj is the new video SurfaceTexture. It is sent at the end of
         * onSurfaceCreated so the receiver can route camera output into it.
         */
        const val MSG_SET_SURFACE_TEXTURE = 0
    }

    // number of off-screen frame buffers
    val QUEUE_LEN = 20

    /**
     * Called on the GL thread after each frame is rendered into a framebuffer, with that buffer's
     * texture id and the camera timestamp. It is volatile because it may be set from another
     * thread.
     */
    @Volatile
    var frameInspectionHook: ((Int, Long) -> Unit)? = null

    val encodedFrameHandlerManager = FrameHandlerManager()

    private val offScreenRender = FrameHandler("OffScreenRender", QUEUE_LEN - 2) { looper ->
        OffScreenRender(looper, 640, 480)
    }

    /**
     * The queue limit of QUEUE_LEN - 2 (18) is below the 20-buffer ring. While overflow() is true,
     * onDrawFrame neither advances nor redraws a buffer. Each encoder is built when encoding
     * starts, with the video quality and bit-rate scale of that moment.
     */
    private val textureEncoder = FrameHandler("TextureEncoder", QUEUE_LEN - 2) { looper ->
        TextureEncoder(looper, mVideoQuality, bitRateScale) { encodedData, sps, pps, ts ->
            encodedFrameHandlerManager.call(encodedData, sps, pps, ts)
        }
    }

    /**
     * This is the ring of off-screen targets, allocated lazily in onDrawFrame. bufferActiveIdx is
     * the most recently rendered slot.
     */
    private var drawBuffers: Array<GLFrameBuffer>? = null
    private var bufferActiveIdx: Int = -1

    /**
     * This is an identity matrix, used when drawing a framebuffer texture to the screen. The
     * camera transform was already applied when the buffer was rendered.
     */
    val identity4x4 = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    private val mTransform = FloatArray(16) //  to hold external texture matrix
    /**
     * -1 is passed through to FullFrameManipRect.setSize when no scale was given.
     */
    private var mWidthScale = -1f
    private var mHeightScale = -1f
    private var mPreviewSizeUpdated = false
    private var mNeedOsdDraw = false
    /**
     * Set by takeSnapshot and cleared by onDrawFrame before it runs, so each request runs once on
     * the GL thread.
     */
    private var mUpdatePhotoBufferRequiredCallback: (() -> Unit)? = null

    private var mPreviewWidth = -1
    private var mPreviewHeight = -1
    private var mVideoWidth = -1
    private var mVideoHeight = -1
    private var mVideoQuality = 1f
    private var mVideoSizeUpdated = false
    private var mCurrentFilter: Int = -1
    private val mFrameCount = -1
    private var mScreenDrawer: FullFrameManipRect? = null
    private var mVideoCanvas: FullFrameManipRect? = null
    /**
     * Receives camera frames. Its frame-available listener requests a render, so a frame is drawn
     * per camera frame.
     */
    var mVideoCanvasTexture: SurfaceTexture? = null
        private set
    private var mOsdCanvas: FullFrameManipRect? = null
    private var mOsdCanvasTexture: SurfaceTexture? = null
    /**
     * Maps layer to drawer. refreshOSD paints the layers in ascending key order.
     */
    private val mOsdDrawers = HashMap<Int, OsdDrawer>()
    private var mOsdCanvasSurface: Surface? = null
    private var mVideoCanvasTextureId: Int = -1
    private var mOsdCanvasTextureId: Int = -1

    /**
     * mEncodingEnabled is the requested state, and mEncodingStatus is the state the encoder
     * actually has. updateEncodingStatus reconciles them on each frame.
     */
    private var mEncodingStatus = false
    private var mEncodingEnabled = false
    var halfFpsWrite = true

    /**
     * These resolve to the Float setters inherited from ParameterAdjustment. The Int overloads
     * below offset from the same defaults.
     */
    init {
        hue = renderDefaults.hue
        saturation = renderDefaults.saturation
        luminance = renderDefaults.luminance
        red = renderDefaults.red
        green = renderDefaults.green
        blue = renderDefaults.blue
    }

    val fpsCalculator = FpsCalculator(3)

    private var drawNextForHalfFPS = true

    /**
     * Holds width*height*4 RGBA bytes. For example, 1280x720 gives 3,686,400 bytes. It is null
     * until setVideoSize runs.
     */
    private var mPhotoBuffer: ByteBuffer? = null

    fun isRecording(): Boolean {
        return mEncodingStatus
    }

    /**
     * Nothing is captured here. The next onDrawFrame reads the current framebuffer into
     * mPhotoBuffer and invokes this callback on the GL thread, and the JPEG work is then moved to
     * Executor. Only one request is pending at a time; a later call replaces the earlier one.
     * Without a photo buffer, cb runs at once and no file is written.
     */
    fun takeSnapshot(files: List<File>, cb: () -> Unit) {
        mUpdatePhotoBufferRequiredCallback = {
            mPhotoBuffer?.let { shared ->
                val width = mVideoWidth
                val height = mVideoHeight
                val data = ByteBuffer.allocate(shared.capacity())
                shared.rewind()
                data.put(shared)
                Executor.getInstance().submit(Runnable {
                    val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    data.rewind()
                    b.copyPixelsFromBuffer(data)

                    val w = b.getWidth()
                    val h = b.getHeight()
                    val matrix = Matrix()
                    // glReadPixels fills rows from the bottom of the image, so the bitmap is
                    // mirrored vertically to put it upright.
                    matrix.preScale(1f, -1f)
                    val b2 = Bitmap.createBitmap(b, 0, 0, w, h, matrix, false)
                    b.recycle()

                    // The same bitmap is compressed separately into every file, at JPEG quality
                    // 90.
                    for (f in files) {
                        val out = FileOutputStream(f)
                        out.use { o ->
                            b2.compress(Bitmap.CompressFormat.JPEG, 90, o)
                            o.flush()
                        }
                    }
                    b2.recycle()
                    cb()
                })
            }
            if (mPhotoBuffer == null) {
                cb()
            }
        }
    }

    /**
     * Synchronized with onDrawFrame, so resources are not released in the middle of a frame. The
     * worker threads are stopped before the GL objects they read are released.
     */
    @Synchronized
    fun close() {
        textureEncoder.stop()
        offScreenRender.stop()
        changeRecordingState(false)
        drawBuffers?.forEach { b -> b.release() }
        drawBuffers = null
        // Both sizes go back to -1. Unless setVideoSize is called again, the next frame falls back
        // to 800x600.
        mVideoHeight = -1
        mVideoWidth = mVideoHeight

        if (mVideoCanvasTexture != null) {
            val t = mVideoCanvasTexture
            mVideoCanvasTexture = null

            t?.release()
            Log.i(TAG, "renderer pausing -- releasing SurfaceTexture")
        }
        mOsdCanvasSurface?.release()
        mOsdCanvasSurface = null
        if (mOsdCanvasTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTextureOsd")
            val t = mOsdCanvasTexture
            mOsdCanvasTexture = null

            t?.release()
        }
        if (mVideoCanvas != null) {
            Log.d(TAG, "renderer pausing -- releasing mVideoCanvas")
            val d = mVideoCanvas
            mVideoCanvas = null
            d?.release(false)
        }
        if (mOsdCanvas != null) {
            Log.d(TAG, "renderer pausing -- releasing mOsdCanvas")
            val d = mOsdCanvas
            mOsdCanvas = null
            d?.release(false)
        }
        if (mScreenDrawer != null) {
            Log.d(TAG, "renderer pausing -- releasing mScreenDrawer")
            val d = mScreenDrawer
            mScreenDrawer = null
            d?.release(false)
        }
    }


    /**
     * This only records the request. The encoder starts or stops in the next onDrawFrame, because
     * starting it needs the GL thread's current EGL context.
     */
    fun changeRecordingState(isRecording: Boolean) {
        mEncodingEnabled = isRecording
    }

    fun setScale(scale: Float) {
        mVideoCanvas?.setScale(scale)
    }

    /**
     * Each dimension is clamped on its own. With the defaults, 3840x1080 becomes 1920x1080 and the
     * aspect ratio changes. The photo buffer is reallocated, and the canvas and ring are resized
     * on the next frame.
     */
    @Synchronized
    fun setVideoSize(
        width: Int,
        height: Int,
        widthScale: Float = -1f,
        heightScale: Float = -1f,
    ) {
        Utils.i(GLES, "setVideoSize $width x $height @ $widthScale x $heightScale")

        mVideoWidth = if (width > maxWidth) maxWidth else width
        mVideoHeight = if (height > maxHeigh) maxHeigh else height
        mWidthScale = widthScale
        mHeightScale = heightScale

        mPhotoBuffer = ByteBuffer.allocate(mVideoWidth * mVideoHeight * 4)
        mVideoSizeUpdated = true
    }

    fun setVideoQuality(quality: Int) {
        val q = Math.min(10, Math.max(quality, 0)) // normalize to 0-10
        // For example, quality 7 gives 0.7 + 0.5 = 1.2, and quality -3 is clamped to 0, giving
        // 0.5.
        mVideoQuality = (q / 10.0).toFloat() + 0.5f // 0.5 to 1.5
        mVideoSizeUpdated = true
    }

    /**
     * The value is offset from the default rather than accumulated, so repeating a value changes
     * nothing. Updates go to mScreenDrawer, the on-screen pass. mVideoCanvas only gets the values
     * current at onSurfaceCreated.
     */
    fun setSaturation(value: Int) {
        saturation = renderDefaults.saturation + (value / 20f)
        updateParameters(mScreenDrawer)
    }

    fun setHue(value: Int) {
        hue = renderDefaults.hue + (value / 20f)
        updateParameters(mScreenDrawer)
    }

    fun setLuminance(value: Int) {
        luminance = renderDefaults.luminance + (value / 20f)
        updateParameters(mScreenDrawer)
    }

    /**
     * Colour channels use a step of /10. For example, red 1.0 with value 3 gives 1.3.
     */
    fun setRedAdjustment(value: Int) {
        red = renderDefaults.red + (value / 10f)
        updateParameters(mScreenDrawer)
    }

    fun setGreenAdjustment(value: Int) {
        green = renderDefaults.green + (value / 10f)
        updateParameters(mScreenDrawer)
    }

    fun setBlueAdjustment(value: Int) {
        blue = renderDefaults.blue + (value / 10f)
        updateParameters(mScreenDrawer)
    }

    /**
     * Runs on the GL thread whenever a new EGL context exists. Every GL object from the old
     * context is released and rebuilt here.
     */
    override fun onSurfaceCreated(
        unused: GL10,
        config: EGLConfig,
    ) {
        Utils.i(GLES, "onSurfaceCreated")

        if (mVideoCanvas != null) {
            mVideoCanvas!!.release(true)
        }
        val tex = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT))
        tex.config(saturation, luminance, hue, red, green, blue)
        mVideoCanvasTextureId = tex.createTextureObject()
        mVideoCanvas = tex
        if (mOsdCanvas != null) {
            mOsdCanvas!!.release(true)
        }
        val osd = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT))
        mOsdCanvasTextureId = osd.createTextureObject()
        mOsdCanvas = osd
        if (mScreenDrawer != null) {
            mScreenDrawer!!.release(true)
        }
        // The on-screen pass uses the saturation-capable program. It draws the framebuffer
        // texture, not the camera texture.
        mScreenDrawer = FullFrameManipRect(Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT_SAT))
        mVideoCanvasTexture?.release()
        mVideoCanvasTexture = SurfaceTexture(mVideoCanvasTextureId)
        mOsdCanvasTexture?.release()
        mOsdCanvasTexture = SurfaceTexture(mOsdCanvasTextureId)
        mOsdCanvasSurface?.release()
        mOsdCanvasSurface = Surface(mOsdCanvasTexture)
        // Layer 0 clears the Canvas to transparent, so higher layers paint onto a blank surface
        // each time. Setting it also triggers refreshOSD, which paints any layers stored before
        // the surface existed.
        setOsdDrawer(0, object : OsdDrawer {
            override fun draw(canvas: Canvas?) {
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
        })
        mVideoCanvasTexture?.setOnFrameAvailableListener { openGlView.requestRender() }

        //make sure all buffers are released thread-wise
        drawBuffers?.forEach { b -> b.release() }
        drawBuffers = null
        textureEncoder.stop()
        mEncodingStatus = false
        offScreenRender.stop()
        handler.sendMessage(
            handler.obtainMessage(
                MSG_SET_SURFACE_TEXTURE, mVideoCanvasTexture
            )
        )
    }

    /**
     * Only stores the size. onDrawFrame applies it to the OSD canvas and texture.
     */
    override fun onSurfaceChanged(
        unused: GL10,
        width: Int,
        height: Int,
    ) {
        Utils.i(GLES, "onSurfaceChanged ${width}x$height")
        mPreviewWidth = width
        mPreviewHeight = height
        mPreviewSizeUpdated = true
        updateParameters(mScreenDrawer)
    }

    /**
     * Shares its lock with close, setOsdDrawer and refreshOSD, so an OSD repaint never interleaves
     * with a frame.
     */
    @Synchronized
    override fun onDrawFrame(gl: GL10) {
        mVideoCanvasTexture?.updateTexImage()
        // The OSD texture is latched only after refreshOSD has posted a new canvas.
        if (mNeedOsdDraw) {
            mNeedOsdDraw = false
            mOsdCanvasTexture?.updateTexImage()
        }
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            mVideoWidth = 800
            mVideoHeight = 600
            Utils.w(GLES, "onDrawFrame is called before the video size is set.")
        }
        if (mPreviewWidth <= 0 || mPreviewHeight <= 0) {
            Utils.w(GLES, "onDrawFrame is called before the preview size is set.")
            mPreviewWidth = 800
            mPreviewHeight = 600
        }

        if (drawBuffers == null) {
            drawBuffers = Array(QUEUE_LEN) { _ ->
                GLFrameBuffer(
                    mVideoWidth,
                    mVideoHeight
                )
            }
            bufferActiveIdx = 0
            Utils.i(GLES, "New Video OSD frame buffers.")
        }
        val buffers = drawBuffers
        // All buffers are created with one size, so checking buffer 0 is enough to decide whether
        // to rebuild the whole ring.
        if (buffers != null && !buffers[0].sizeCheck(mVideoWidth, mVideoHeight)) {
            buffers.forEach { buffer -> buffer.release() }
            drawBuffers = Array(QUEUE_LEN) { _ ->
                GLFrameBuffer(
                    mVideoWidth,
                    mVideoHeight
                )
            }
            bufferActiveIdx = 0
            Utils.i(GLES, "New Video OSD frame buffers.")
        }

        if (mVideoSizeUpdated) {
            Utils.i(
                GLES,
                "VIDEO: $mVideoWidth x $mVideoHeight, ${if (halfFpsEncoding) "Half FPS, " else "Full FPS, " + (mVideoQuality - 0.5) * 10 + ", "}"
            )
            mVideoCanvas?.setSize(mVideoWidth, mVideoHeight, mWidthScale, mHeightScale)
            mVideoCanvasTexture?.setDefaultBufferSize(mVideoWidth, mVideoHeight)
            mVideoSizeUpdated = false
        }
        if (mPreviewSizeUpdated) {
            // The OSD canvas follows the preview size with no width scale, but uses the video's
            // height scale.
            mOsdCanvas?.setSize(mPreviewWidth, mPreviewHeight, -1f, mHeightScale)
            mOsdCanvasTexture?.setDefaultBufferSize(mPreviewWidth, mPreviewHeight)
            Utils.i(GLES, "Preview Size Changed: $mPreviewWidth x $mPreviewHeight")
            mPreviewSizeUpdated = false
        }
        updateEncodingStatus()

        val camera = mVideoCanvasTexture
        if (camera != null) {
            /* *************************** #1 (snapshot from the active framebuffer) *************** */
            mUpdatePhotoBufferRequiredCallback?.let { callback ->
                mUpdatePhotoBufferRequiredCallback = null
                val needed = mVideoWidth * mVideoHeight * 4
                if ((mPhotoBuffer?.capacity() ?: needed) < needed) {
                    mPhotoBuffer = ByteBuffer.allocate(needed)
                }
                mPhotoBuffer?.let { outputBuffer ->
                    outputBuffer.clear()
                    drawBuffers?.let { b ->
                        b[bufferActiveIdx]?.let { buffer ->
                            buffer.bind()
                            Log.d("GLSurfaceRenderer", "about to call glReadPixels")
                            // Reads mVideoWidth x mVideoHeight RGBA pixels from the bound
                            // framebuffer, which matches mPhotoBuffer's size.
                            GLES20.glReadPixels(0, 0, mVideoWidth, mVideoHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outputBuffer)
                            Log.d("GLSurfaceRenderer", "glReadPixels done")
                            buffer.unbind()
                        }
                    }
                }
                callback()
            }

            // When the encoder queue is full, the index stays the same and no new frame is
            // rendered into a buffer. The camera frame latched above is skipped, and the screen
            // shows the previous buffer again. Otherwise the index wraps, for example from 19 to
            // 0.
            val encoderQueueFull = textureEncoder.overflow()

            if (!encoderQueueFull) {
                // when the encoder queue is not full, move to next buffer
                bufferActiveIdx++
                bufferActiveIdx %= QUEUE_LEN
            }
            drawBuffers?.let { b ->
                b[bufferActiveIdx]?.let { buffer ->
                    if (!encoderQueueFull) {
                        buffer.bind()

                        /* ****************** #2 (framebuffer usage) ****************
                        * rendering into off-screen texture
                        * makes this rendered frame available for both:
                        * - drawing onto the GLSurfaceView surface
                        * - and encoding
                        * */
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight)

                        camera.getTransformMatrix(mTransform)
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

                        // The OSD is drawn after the video, so it sits on top. It uses the same
                        // camera transform.
                        mVideoCanvas?.drawFrameWithMvp(mVideoCanvasTextureId, mTransform)
                        mOsdCanvas?.drawFrameWithMvp(mOsdCanvasTextureId, mTransform)

                        buffer.unbind()

                        frameInspectionHook?.invoke(buffer.texture, camera.timestamp)

                        // With halfFpsEncoding, only every other rendered frame goes to the
                        // encoder, so 30 rendered frames per second give 15 encoded. The encoder
                        // gets wall-clock milliseconds, while the hook gets the camera timestamp.
                        if (!halfFpsEncoding || halfFpsWrite) {
                            textureEncoder.frameAvailable(buffer.texture, mTransform, System.currentTimeMillis())
                        }
                        halfFpsWrite = !halfFpsWrite
                    }

                    // This runs even when the queue overflowed, redrawing the last buffer.
                    if (mDrawSurface) {
                        GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight)

                        mScreenDrawer?.drawFrameWithMvp(buffer.texture, identity4x4)

                        fpsCalculator.touch()
                        fpsCalculator.print(90,"Render")
                    }
                }
            }
        }
    }

    private fun updateEncodingStatus() {
        if (mEncodingStatus != mEncodingEnabled) {
            Utils.i(GLES, "Change encoding status to $mEncodingEnabled")
            if (mEncodingEnabled) {
                // The GLSurfaceView's current context is passed so the encoder thread can sample
                // the framebuffer textures. The video size at start time is used.
                val sharedContext = EGL14.eglGetCurrentContext()

                textureEncoder.start(sharedContext, mVideoWidth, mVideoHeight)
            } else {
                textureEncoder.stop()
            }
            mEncodingStatus = mEncodingEnabled
        }
    }

    @Synchronized
    fun setOsdDrawer(
        layer: Int,
        d: OsdDrawer?,
    ) {
        // A null drawer is replaced by a no-op, so the layer key is kept. The repaint happens
        // immediately on the calling thread.
        mOsdDrawers[layer] = d ?: object : OsdDrawer {
            override fun draw(canvas: Canvas?) {}
        }
        refreshOSD()
    }

    @Synchronized
    fun refreshOSD() {
        // Cleared first, so if the canvas cannot be locked, the next frame does not latch a stale
        // OSD.
        mNeedOsdDraw = false
        val surface = mOsdCanvasSurface
        if (!mOsdDrawers.isEmpty() && surface != null) {
            val c = surface.lockCanvas(null)
            if (c != null) {
                val layers = ArrayList<Int>()
                layers.addAll(mOsdDrawers.keys)
                // Layers are drawn in ascending order, and later ones paint over earlier ones. For
                // example, keys {5, 0, 2} are drawn 0, 2, 5.
                layers.sortBy { it }
                for (l in layers) {
                    if (mOsdDrawers.containsKey(l)) {
                        mOsdDrawers[l]!!.draw(c)
                    }
                }
                mOsdCanvasSurface!!.unlockCanvasAndPost(c)
                mNeedOsdDraw = true
            }
        }
    }
}
