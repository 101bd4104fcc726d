/*
 * Converts between String messages and org.json JSONObject values in both directions. It also
 * removes the device's StreamHub video and audio sinks when the channel raises an error or closes.
 * Its String side matches the type ByteMessCodec encodes and decodes.
 */
package com.zalvetia.vcam.shared.network.netty.codec

import android.util.Log
import com.zalvetia.vcam.shared.network.NetUtils
import com.zalvetia.vcam.shared.network.stream.streamhub.StreamHub
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import io.netty.handler.codec.MessageToMessageCodec
import org.json.JSONException
import org.json.JSONObject

class JsonMessCodec : MessageToMessageCodec<String, JSONObject>() {
    override fun encode(ctx: ChannelHandlerContext, msg: JSONObject, out: MutableList<Any>) {
        Log.d(TAG, "Encode: $msg")
        msg.toString().apply {
            out.add(this)
        }
    }

    override fun decode(ctx: ChannelHandlerContext, msg: String, out: MutableList<Any>) {
        Log.d(TAG, "Decode: $msg")
        // Text that is not a valid JSON object is logged and dropped, and nothing is added to out.
        try {
            JSONObject(msg).apply {
                out.add(this)
            }
        } catch (err: JSONException) {
            Log.e(TAG, err.toString())
            Log.e(TAG, msg)
        }
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        Log.e(TAG, cause.localizedMessage, cause)
        // The sinks are keyed by the device id taken from this channel, and the exception is not
        // passed on to later handlers.
        val deviceId = NetUtils.getDeviceId(ctx)
        StreamHub.removeVideoSink(deviceId)
        StreamHub.removeAudioSink(deviceId)
    }

    override fun close(ctx: ChannelHandlerContext?, promise: ChannelPromise?) {
        Log.i(ByteMessCodec.TAG, "close")
        val deviceId = NetUtils.getDeviceId(ctx)
        StreamHub.removeVideoSink(deviceId)
        StreamHub.removeAudioSink(deviceId)
        super.close(ctx, promise)
    }

    companion object {
        private const val TAG = "JsonMessCodec"
    }
}
