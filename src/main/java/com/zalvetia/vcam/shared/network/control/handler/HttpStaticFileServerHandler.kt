/*
 * Serves the files of the machine's USB working folder over HTTP: GET <uriPrefix>/<job>/<file>
 * streams <working folder>/<job>/<file> in chunks, with its length, content type and cache headers.
 * Paths that could leave the folder are refused (403), missing files and a missing working folder
 * give 404, other methods 405. Subclasses change how a file is answered by overriding
 * sendResponse. Follows the pattern of Netty's static file server example.
 */
package com.zalvetia.vcam.shared.network.control.handler

import android.util.Log

import com.zalvetia.vcam.shared.SharedMachine

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpChunkedInput
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.stream.ChunkedFile
import io.netty.util.CharsetUtil

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import javax.activation.MimetypesFileTypeMap

open class HttpStaticFileServerHandler(private val machine: SharedMachine, private val uriPrefix: String) :
    SimpleChannelInboundHandler<FullHttpRequest>() {

    /**
     * The request being answered, set before sendResponse is called.
     */
    protected var request: FullHttpRequest? = null

    override fun channelRead0(ctx: ChannelHandlerContext, msg: FullHttpRequest) {
        request = msg
        if (!msg.decoderResult().isSuccess) {
            sendError(ctx, HttpResponseStatus.BAD_REQUEST)
            return
        }
        if (msg.method() != HttpMethod.GET) {
            sendError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED)
            return
        }
        val path = sanitizeUri(msg.uri())
        if (path == null) {
            sendError(ctx, HttpResponseStatus.FORBIDDEN)
            return
        }
        val root = machine.getUsbWorkingFolder()
        if (root == null) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND)
            return
        }
        sendResponse(ctx, File(root, path), HttpUtil.isKeepAlive(msg))
    }

    /**
     * The path below the working folder that the uri names, or null when the uri lies outside
     * uriPrefix or its path could reach outside the folder.
     */
    private fun sanitizeUri(uri: String): String? {
        val path = try {
            QueryStringDecoder(uri).path()
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (!path.startsWith("$uriPrefix/")) return null
        val relative = path.substring(uriPrefix.length + 1)
        if (relative.contains("/.") || relative.contains("./") || relative.startsWith(".") ||
            relative.endsWith(".") || INSECURE_URI.matches(relative)) {
            return null
        }
        return relative.replace('/', File.separatorChar)
    }

    @Throws(IOException::class)
    open fun sendResponse(ctx: ChannelHandlerContext, file: File, keepAlive: Boolean) {
        if (file.isHidden || !file.exists()) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND)
            return
        }
        if (!file.isFile) {
            sendError(ctx, HttpResponseStatus.FORBIDDEN)
            return
        }
        val raf = try {
            RandomAccessFile(file, "r")
        } catch (ignore: FileNotFoundException) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND)
            return
        }
        val fileLength = raf.length()
        val response: HttpResponse = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        HttpUtil.setContentLength(response, fileLength)
        response.headers()[HttpHeaderNames.CONTENT_TYPE] = mimeTypesMap.getContentType(file.path)
        setDateAndCacheHeaders(response, file)
        if (!keepAlive) response.headers()[HttpHeaderNames.CONNECTION] = HttpHeaderValues.CLOSE else
            if (request?.protocolVersion() == HttpVersion.HTTP_1_0) response.headers()[HttpHeaderNames.CONNECTION] =
                HttpHeaderValues.KEEP_ALIVE
        ctx.write(response)

        // HttpChunkedInput ends the content with the last HTTP chunk itself.
        val lastContentFuture = ctx.writeAndFlush(HttpChunkedInput(ChunkedFile(raf, 0, fileLength, 8192)))
        lastContentFuture.addListener { future ->
            Log.d(TAG, "${file.name} transfer ${if (future.isSuccess) "complete" else "failed"}.")
        }
        if (!keepAlive) {
            lastContentFuture.addListener(ChannelFutureListener.CLOSE)
        }
    }

    /**
     * Answers with the status and a short text, then closes the connection.
     */
    fun sendError(ctx: ChannelHandlerContext, status: HttpResponseStatus) {
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
            Unpooled.copiedBuffer("Failure: $status\r\n", CharsetUtil.UTF_8))
        response.headers()[HttpHeaderNames.CONTENT_TYPE] = "text/plain; charset=UTF-8"
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
    }

    /**
     * Sets Date to now, Expires and Cache-Control to HTTP_CACHE_SECONDS from now, and
     * Last-Modified to the file's time.
     */
    fun setDateAndCacheHeaders(response: HttpResponse, fileToCache: File) {
        val dateFormatter = SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US)
        dateFormatter.timeZone = TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE)
        val time: Calendar = GregorianCalendar()
        response.headers()[HttpHeaderNames.DATE] = dateFormatter.format(time.time)
        time.add(Calendar.SECOND, HTTP_CACHE_SECONDS)
        response.headers()[HttpHeaderNames.EXPIRES] = dateFormatter.format(time.time)
        response.headers()[HttpHeaderNames.CACHE_CONTROL] = "private, max-age=$HTTP_CACHE_SECONDS"
        response.headers()[HttpHeaderNames.LAST_MODIFIED] = dateFormatter.format(Date(fileToCache.lastModified()))
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Log.e(TAG, cause.message, cause)
        if (ctx.channel().isActive) {
            sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR)
        }
    }

    companion object {
        const val TAG = "HttpStaticFileServer"
        private const val HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz"
        private const val HTTP_DATE_GMT_TIMEZONE = "GMT"
        private const val HTTP_CACHE_SECONDS = 60
        val mimeTypesMap = MimetypesFileTypeMap()
        private val INSECURE_URI = Regex(".*[<>&\"].*")
    }
}
