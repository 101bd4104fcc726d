/*
 * Sends raw HTTP GET requests through an embedded Netty channel that holds the server codec, an
 * aggregator, a chunked writer and the static file handler, then checks the response bytes. The
 * handler's machine is a FakeMachine whose getUsbWorkingFolder answer is the folder the test
 * passes, or null. Each request path is then resolved under the "/files" prefix against that
 * folder. A single test covers one served file and several refused or missing paths.
 */
package com.zalvetia.vcam.shared.network.control.handler

import com.zalvetia.vcam.shared.FakeMachine

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.stream.ChunkedWriteHandler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

/**
 * File downloads as the phone asks for them on port 8080, through the pipeline Server builds,
 * from a working folder in a temporary directory.
 */
@RunWith(RobolectricTestRunner::class)
class HttpStaticFileServerHandlerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A fresh channel is built on each call, so no request sees state left by an earlier one.
     * runPendingTasks lets the chunked writer finish sending the file before the outbound buffers
     * are drained. ISO-8859-1 maps each byte to exactly one char, so the body can be compared byte
     * for byte.
     */
    private fun get(root: File?, path: String): String {
        val channel = EmbeddedChannel(HttpServerCodec(), HttpObjectAggregator(65536), ChunkedWriteHandler(),
            HttpStaticFileServerHandler(FakeMachine(mapOf("getUsbWorkingFolder" to root)).machine, "/files"))
        channel.writeInbound(Unpooled.copiedBuffer("GET $path HTTP/1.1\r\nHost: device\r\n\r\n", Charsets.UTF_8))
        channel.runPendingTasks()
        return generateSequence { channel.readOutbound<ByteBuf>() }.joinToString("") { it.toString(Charsets.ISO_8859_1) }
    }

    @Test
    fun downloadsFilesOfTheWorkingFolderOnly() {
        val root = tmp.newFolder("vCam")
        // The bytes cycle through 0 to 250, so a dropped or reordered chunk of the 20000 bytes
        // changes the compared text.
        val content = ByteArray(20000) { (it % 251).toByte() }
        File(root, "Job 1").mkdir()
        File(root, "Job 1/a.mp4").writeBytes(content)

        // The "%20" must decode to the space in the folder name "Job 1".
        val ok = get(root, "/files/Job%201/a.mp4")
        assertTrue(ok, ok.startsWith("HTTP/1.1 200 OK\r\n"))
        assertTrue(ok.contains("content-length: 20000\r\n"))
        assertTrue(ok.contains("last-modified: "))
        assertEquals(String(content, Charsets.ISO_8859_1), ok.substringAfter("\r\n\r\n"))

        // The file sits in the temporary directory, one level above root, which is where
        // "/files/../secret" would lead.
        tmp.newFile("secret")
        assertTrue(get(root, "/files/../secret").startsWith("HTTP/1.1 403 Forbidden"))
        assertTrue(get(root, "/thumbnail/Job%201/a.mp4").startsWith("HTTP/1.1 403 Forbidden"))
        assertTrue(get(root, "/files/Job%201/b.mp4").startsWith("HTTP/1.1 404 Not Found"))
        // A folder under the prefix gets 403 rather than a listing.
        assertTrue(get(root, "/files/Job%201").startsWith("HTTP/1.1 403 Forbidden"))
        // No USB stick mounted: no working folder.
        assertTrue(get(null, "/files/Job%201/a.mp4").startsWith("HTTP/1.1 404 Not Found"))
    }
}
