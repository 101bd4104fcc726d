/*
 * Serves JPEG thumbnails for image and video files under the "/thumbnail" route, replacing the
 * parent's file streaming with generated bytes. getBuffer makes each thumbnail: it decodes a .jpg
 * or takes an early frame of an .mp4, scales it to 240x180 through getResizedBitmap, and
 * compresses it as JPEG at quality 72. The bytes are cached by absolute path in a map shared by
 * every instance. The handler observes the shared machine, and event 10 empties that cache. Both
 * getBuffer and the clear in update lock on the handler instance.
 */
package com.zalvetia.vcam.shared.network.control.handler

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.util.Log

import com.zalvetia.vcam.shared.SharedMachine

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufOutputStream
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelProgressiveFuture
import io.netty.channel.ChannelProgressiveFutureListener
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.LastHttpContent

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap
import java.util.Observable
import java.util.Observer

import javax.activation.MimetypesFileTypeMap

/**
 * The route prefix "/thumbnail" is handed to the parent, which resolves the requested file before
 * calling sendResponse.
 */
class HttpThumbnailHandler(machined: SharedMachine) : HttpStaticFileServerHandler(machined, "/thumbnail"), Observer {
    var machined: SharedMachine = machined

    init {
        // Registering here means update is called from construction onward, and the machine keeps
        // a reference to this handler.
        this.machined.addObserver(this)
    }

    @Throws(IOException::class)
    override fun sendResponse(ctx: ChannelHandlerContext, file: File, keepAlive: Boolean) {
        // Missing paths and directories get the parent's normal response instead of a thumbnail.
        if (!file.exists() || !file.isFile) {
            super.sendResponse(ctx, file, keepAlive)
            return
        }
        val filePath = file.absolutePath
        val buffer = getBuffer(filePath)
        // getBuffer gives null for other extensions, undecodable images and frame extraction
        // errors, so all of these become 404.
        if (buffer == null) { // returns a 404 error
            sendError(ctx, HttpResponseStatus.NOT_FOUND)
            return
        }
        // The length is that of the generated JPEG, not the size of the source file on disk.
        val fileLength = buffer.readableBytes().toLong()
        val response: HttpResponse = DefaultHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        HttpUtil.setContentLength(response, fileLength)
        // A fixed ".jpg" name is looked up because the body is always JPEG, even when the source
        // is an .mp4.
        response.headers()[HttpHeaderNames.CONTENT_TYPE] = mimeTypesMap.getContentType("placeholder.jpg")
        setDateAndCacheHeaders(response, file)
        // HTTP/1.1 connections persist by default, so only HTTP/1.0 clients need an explicit
        // keep-alive header.
        if (!keepAlive) response.headers()[HttpHeaderNames.CONNECTION] = HttpHeaderValues.CLOSE else
            if (request?.protocolVersion() == HttpVersion.HTTP_1_0) response.headers()[HttpHeaderNames.CONNECTION] =
                HttpHeaderValues.KEEP_ALIVE
        // The head is written without a flush, so it goes out with the body in the flush below.
        ctx.write(response)

        // A progressive promise makes Netty report progress and completion to the listener added
        // below.
        val sendFileFuture = ctx.writeAndFlush(buffer, ctx.newProgressivePromise())

        // DefaultHttpResponse carries no body, so this empty last chunk is what ends the HTTP
        // message.
        val lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT)

        sendFileFuture.addListener(object : ChannelProgressiveFutureListener {
            override fun operationProgressed(future: ChannelProgressiveFuture, progress: Long, total: Long) {
                if (total < 0) { // total unknown
                    Log.d(TAG, future.channel().toString() + " Transfer progress: " + progress)
                } else {
                    Log.d(TAG, future.channel().toString() + " Transfer progress: " + progress + " / " + total)
                }
            }

            override fun operationComplete(future: ChannelProgressiveFuture) {
                // Netty usually releases a written buffer itself, and releasing at a count of zero
                // throws, so the count is checked first.
                if (buffer.refCnt() > 0)
                    buffer.release()
                Log.d(TAG, future.channel().toString() + " Transfer complete.")
            }
        })

        // Decide whether to close the connection or not.
        if (!keepAlive) {
            // Close the connection when the whole content is written out.
            lastContentFuture.addListener(ChannelFutureListener.CLOSE)
        }
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept; for example, 1920x1080
     * gives factors 0.125 and 0.1667 and a 240x180 result.
     */
    private fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false)
        // createBitmap may return the same object when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        if (resizedBitmap !== bm) bm.recycle()
        return resizedBitmap
    }

    /**
     * Locking the instance makes the lookup and the fill one step, so two requests for the same
     * path through this handler don't both generate it.
     */
    @Synchronized
    // check memory first, return it when available
    // slow creates when not
    private fun getBuffer(path: String): ByteBuf? {
        if (imgCache.containsKey(path)) {
            // The cached array is wrapped without a copy, so the returned buffer shares it.
            return Unpooled.wrappedBuffer(imgCache.get(path))
        }

        // The match is case-sensitive, so "IMG.JPG" or "clip.MP4" falls through to null and a 404.
        if (path.endsWith("jpg")) {
            val bm = BitmapFactory.decodeFile(path) ?: return null
            val it = getResizedBitmap(bm, thumbnailWidth, thumbnailHeight)
            if (it != null) {
                val buffer = Unpooled.buffer()
                val bbos = ByteBufOutputStream(buffer)
                it.compress(Bitmap.CompressFormat.JPEG, 72, bbos)
                bbos.flush()
                bbos.close()
                it.recycle()
                // getBytes copies the readable bytes without moving the reader index, so the
                // buffer can still be sent in full.
                imgCache[path] = ByteBufUtil.getBytes(buffer)
                return buffer
            }
        } else if (path.endsWith("mp4")) {
            Log.d(TAG, "Generate thumbnail for: $path")
            val metaRetriever = MediaMetadataRetriever()
            try {
                metaRetriever.setDataSource(path)
                // The time is in microseconds, so 1 with OPTION_CLOSEST_SYNC picks the sync frame
                // nearest the start of the video.
                val bm = metaRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null

                val it = getResizedBitmap(bm, thumbnailWidth, thumbnailHeight) ?: return null

                val buffer = Unpooled.buffer()
                val bbos = ByteBufOutputStream(buffer)
                it.compress(Bitmap.CompressFormat.JPEG, 72, bbos)
                bbos.flush()
                bbos.close()
                it.recycle()
                imgCache[path] = ByteBufUtil.getBytes(buffer)
                return buffer
            } catch (e: Exception) {
                Log.w(TAG, e.localizedMessage)
                return null
            } finally {
                metaRetriever.release()
            }

        }
        return null
    }

    override fun update(o: Observable?, arg: Any?) {

        // Only Int arguments are examined; any other notification is ignored.
        if (arg is Int) {
            when (arg) {
                // event 10 invalidates the cached thumbnails
                10 -> synchronized(this) {
                    imgCache.clear()
                }
            }
        }
    }

    companion object {
        const val TAG = "HttpThumbnailHandler"
        val mimeTypesMap = MimetypesFileTypeMap()
        // key: video path, value: thumbnail bytes
        val imgCache: MutableMap<String, ByteArray> = Collections.synchronizedMap(HashMap<String, ByteArray>())
        /**
         * 240 by 180 is a 4:3 frame; every thumbnail is forced to these sizes.
         */
        const val thumbnailHeight = 180
        const val thumbnailWidth = 240
    }

}
