/*
 * Decodes ADTS-framed AAC with an asynchronous MediaCodec and plays the resulting PCM through an
 * AudioTrack. open() builds the codec and its callbacks, and start() must follow before any audio
 * comes out. decode() queues each encoded frame and pairs it with an input buffer that the codec
 * handed over in onInputBufferAvailable. Output buffers are copied and written to the track on a
 * single-thread executor. The track is created when the codec reports its output format, and
 * close() tears down both the codec and the track.
 */
package com.zalvetia.vcam.shared.android.media

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import com.zalvetia.vcam.shared.media.AACDecoder
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

private const val TAG = "MediaCodecAACDecoder"

class MediaCodecAACDecoder : AACDecoder {
    /**
     * Guards audioTrack between writes on the executor thread and its release in close, so that a
     * pending write finishes before the track is released.
     */
    private val audioCodecLock = Any()

    class EncodedFrame(
        val size: Int,
        val data: ByteArray
    )

    /**
     * An input buffer from the codec, kept with its index because queueInputBuffer needs that
     * index to return it.
     */
    class InputBufferHolder(
        val idx: Int,
        val buffer: ByteBuffer
    )

    /**
     * Set in setupAudioTrack once the codec reports its output format. It is null before then and
     * after close.
     */
    private var audioTrack: AudioTrack? = null

    private var codec: MediaCodec? = null

    /**
     * Takes the next decoded frame off the queue when invoked.
     */
    override lateinit var frameNotifier: () -> Unit

    override lateinit var errorHandler: (String) -> Unit

    /**
     * Frames still waiting for a free input buffer; queueLen reports its size.
     */
    private val encodedFrameQueue = Collections.synchronizedList(LinkedList<EncodedFrame>())

    private val decodedFrameQueue = Collections.synchronizedList(LinkedList<ByteArray>())
    /**
     * Filled on the codec's callback thread and drained by decode, so both threads use this
     * synchronized list.
     */
    private val inputBufferQueue = Collections.synchronizedList(LinkedList<InputBufferHolder>())

    /**
     * Having one thread keeps the PCM chunks in the order the codec produced them and keeps
     * blocking writes off the callback thread.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    init {
        frameNotifier = {
            getDecodedFrame()
        }

        errorHandler = {}
    }

    @Synchronized
    @Throws(IOException::class)
    override fun open() {
        // Releases any earlier codec and track first, so open can be called again to restart.
        close()

        val mime = "audio/mp4a-latm"

        // Create: MediaCodec
        codec = MediaCodec.createDecoderByType(mime)
        // These are only the declared input format. Playback rate and channels come from
        // onOutputFormatChanged.
        val format = MediaFormat.createAudioFormat(mime, 48_000, 2).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_IS_ADTS, 1)
            setInteger(MediaFormat.KEY_PRIORITY, 0)

            // Codec-specific data (AudioSpecificConfig): AAC LC, 48 kHz, stereo
            val csd0 = "1190"
            val csd0buffer = csd0.hexStringToByteBuffer()
            setByteBuffer("csd-0", csd0buffer)
        }

        val decoder = codec!!

        // Setting a callback before configure puts the codec in asynchronous mode, so buffers
        // arrive through these methods.
        decoder.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(p0: MediaCodec, p1: Int) {
                try {
                    val buffer: ByteBuffer = p0.getInputBuffer(p1)!!
                    // The buffer is parked here until decode has a frame to put in it.
                    inputBufferQueue.add(InputBufferHolder(p1, buffer))
                }
                catch (e: IllegalStateException) {
                    // The index is dropped. This happens when the codec is no longer executing,
                    // for example after close has stopped it.
                    Log.e(TAG, "getInputBuffer failed. p1: $p1, p0: $p0", e)
                }
            }

            override fun onOutputBufferAvailable(p0: MediaCodec, p1: Int, p2: MediaCodec.BufferInfo) {
                val buffer = p0.getOutputBuffer(p1)!!

                // The PCM is copied out because the output buffer is released just below, before
                // the executor runs.
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)

                // Play audio
                executor.execute { playAudio(bytes) }

                decoder.releaseOutputBuffer(p1, false)
            }

            override fun onError(p0: MediaCodec, p1: MediaCodec.CodecException) {
                Log.e(TAG, p1.localizedMessage, p1)
                // errorHandler does nothing unless the caller replaces it.
                errorHandler(p1.localizedMessage)
            }

            override fun onOutputFormatChanged(p0: MediaCodec, p1: MediaFormat) {
                Log.i(TAG, "onOutputFormatChanged p0: $p0")
                Log.i(TAG, "onOutputFormatChanged p1: $p1")

                setupAudioTrack(p1)
            }
        })

        try {
            // A configure failure is only logged, and open still returns normally.
            decoder.configure(format, null, null, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Decoder configure failed.", e)
        }
    }

    @Synchronized
    override fun start() {
        codec?.start()
    }

    @Synchronized
    override fun decode(frame: AACFrameData) {
        // Logs only at 300, 400, 500 and so on, so a growing backlog doesn't flood the log.
        if (encodedFrameQueue.size > 200 && encodedFrameQueue.size % 100 == 0) {
            Log.e(TAG, "Queue len is too large: ${encodedFrameQueue.size}")
        }

        if (codec == null) {
            Log.e(TAG, "Decoder closed.")
            return
        }

        // Encoded frame -> Input buffer
        encodedFrameQueue.add(EncodedFrame(frame.size, frame.data))

        // Pairs frames with buffers first-in first-out until one side runs out. With 3 frames and
        // 1 buffer, one frame is submitted and two wait for a later decode call.
        while (encodedFrameQueue.isNotEmpty() && inputBufferQueue.isNotEmpty()) {
            val encodedFrame = encodedFrameQueue.removeFirst()
            val inputBufferHolder = inputBufferQueue.removeFirst()

            decodeFrame(encodedFrame, inputBufferHolder)
        }
    }

    override fun queueLen(): Int = encodedFrameQueue.size

    @Synchronized
    override fun close() {
        val tmp = codec
        // The field is cleared before stopping, so decodeFrame sees the codec as closed.
        codec = null

        tmp?.stop()
        tmp?.release()

        // These buffer indices belong to the released codec and mean nothing to a new one.
        inputBufferQueue.clear()
        decodedFrameQueue.clear()

        synchronized(audioCodecLock) {
            Log.i(TAG, "audioTrack release")
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
        }
    }

    private fun decodeFrame(frame: EncodedFrame, inputBufferHolder: InputBufferHolder) {
        val _codec = codec
        if (_codec == null) {
            return
        }

        // clear resets the position to 0, so after put the position equals frame.size. That value
        // is the byte count passed to queueInputBuffer.
        inputBufferHolder.buffer.clear()
        inputBufferHolder.buffer.put(frame.data, 0, frame.size)

        try {
            // Presentation time and flags are always 0.
            codec?.queueInputBuffer(
                inputBufferHolder.idx, 0, inputBufferHolder.buffer.position(), 0, 0)
        }
        catch (e: IllegalStateException) {
            Log.e(TAG, "Failed to queueInputBuffer, idx: ${inputBufferHolder.idx}, position: ${inputBufferHolder.buffer.position()}", e)
            // The caller gets the exception with the decoder already closed, and open must be
            // called again before further decoding.
            close()
            throw e
        }
    }

    /**
     * Returns the oldest entry, or null when the queue is empty.
     */
    private fun getDecodedFrame(): ByteArray? {
        var result: ByteArray? = null

        if (decodedFrameQueue.size > 0) {
            result = decodedFrameQueue.removeFirst()
        }

        return result
    }

    private fun setupAudioTrack(format: MediaFormat) {
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        // Any channel count other than 1 is played as stereo.
        val channelConfig = if (channelCount == 1) {
            AudioFormat.CHANNEL_OUT_MONO
        }
        else {
            AudioFormat.CHANNEL_OUT_STEREO
        }

        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        synchronized(audioCodecLock) {
            if (codec == null) return

            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM)

            // Started at once, so playAudio's streaming writes are heard as they arrive.
            audioTrack?.play()
        }
    }

    private fun playAudio(bytes: ByteArray) {
        // In stream mode the write blocks until the data is queued, which paces the executor to
        // playback. Nothing is written while the track is null.
        synchronized(audioCodecLock) {
            // Do play audio
            audioTrack?.write(bytes, 0, bytes.size)
        }
    }

    // Extension function to convert hex string to ByteBuffer
    private fun String.hexStringToByteBuffer(): ByteBuffer {
        // Expects an even-length string. Each pair of characters becomes one byte, high digit
        // first, so "1f" gives 0x1F, which is 31.
        val len = this.length
        val data = ByteArray(len / 2)

        for (i in 0 until len step 2) {
            data[i / 2] = ((Character.digit(this[i], 16) shl 4) +
                    Character.digit(this[i + 1], 16)).toByte()
        }

        return ByteBuffer.wrap(data)
    }
}
