package com.zalvetia.vcam.shared.network.netty.codec

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The control connection's framing, "<UTF-8 byte length>{json}", through ByteMessCodec and
 * JsonMessCodec as Server puts them in front of JsonHandler.
 */
@RunWith(RobolectricTestRunner::class)
class JsonFramingTest {

    private fun frame(json: String) = json.toByteArray(Charsets.UTF_8).size.toString() + json

    @Test
    fun requestsSplitAcrossReadsAndRepliesRoundTrip() {
        val channel = EmbeddedChannel(ByteMessCodec(), JsonMessCodec())
        val first = """{"Battery":"Get"}"""
        val second = """{"Text":{"Color":"Grün","BackgroundColor":"None"}}"""
        val wire = (frame(first) + frame(second)).toByteArray(Charsets.UTF_8)
        // Cuts inside the first length and the first object, then a read holding the end of the
        // first frame and the start of the second, then one between the two bytes of "ü".
        val u = wire.indexOf(0xC3.toByte())
        val cuts = listOf(0, 1, 9, 22, u + 1, wire.size)
        cuts.zipWithNext().forEach { (from, to) ->
            channel.writeInbound(Unpooled.copiedBuffer(wire, from, to - from))
        }

        assertEquals("Get", channel.readInbound<JSONObject>().getString("Battery"))
        assertEquals("Grün", channel.readInbound<JSONObject>().getJSONObject("Text").getString("Color"))
        assertNull(channel.readInbound<JSONObject>())

        // A reply goes out with its byte length (the "ü" counts two) and reads back unchanged.
        val reply = JSONObject().put("Text", JSONObject().put("Color", "Grün"))
        channel.writeOutbound(reply)
        val out = channel.readOutbound<ByteBuf>()
        val text = out.toString(Charsets.UTF_8)
        assertEquals(frame(reply.toString()), text)
        channel.writeInbound(out)
        assertEquals(reply.toString(), channel.readInbound<JSONObject>().toString())
    }
}
