/*
 * Reads an AMR-NB stream and hands fixed 32-byte chunks to the media container's frame receiver.
 * run checks the file header once, then reads chunks until the thread is interrupted. sendRTP
 * builds one RTP packet from the chunk currently held in frame.
 */
package com.zalvetia.vcammini.libstream;

import android.util.Log;

import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.majorkernelpanic.streaming.rtp.AMRNBPacketizer;

//source: net.majorkernelpanic.streaming.rtp.AMRNBPacketizer
class FileAMRNBPacketizer extends AMRNBPacketizer {

    private AvcSession.StreamDataArrivedCall callback = MediaGene.getTheAviContainer().getFrameReceiver();

    protected byte[] frame = new byte[32];
    byte[] header = new byte[6];

    private ThreadPoolExecutor rtpExcutor = new ThreadPoolExecutor(1, 1,
            3, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public FileAMRNBPacketizer() {
        super();

        socket = new MobileClientRtpSocket();
        socket.setSSRC(new Random().nextInt());
        socket.setClockFrequency(samplingRate);

        ((MobileClientRtpSocket) socket).setForVideo(false);
    }

    @Override
    public void run() {

        byte[] header = new byte[6];

        try {
            fill(header,0,6);
            // If the 6-byte header does not end in a newline, run returns before reading any
            // frame.
            if (header[5] != 0x0a) { // the AMR file header ends with a newline
                Log.e("AMRNBPacketizer", "Bad header ! AMR not correcty supported by the phone !");
                return;
            }

            while (!Thread.interrupted()) {

                // Chunks are always 32 bytes and are always passed on with length 32; the frame
                // size in the TOC byte is not read.
                fill(frame,0,32);

                callback.audioArrived(frame, frame.length, false, System.currentTimeMillis());

            }
        } catch (IOException e) {
            // An I/O error is logged and ends the loop.
            Utils.e(e);
        }

        Log.d("AMRNBPacketizer", "AMR packetizer stopped !");

    }

    public void sendRTP() throws InterruptedException, IOException {
        buffer = socket.requestBuffer();
        // CMR
        buffer[rtphl] = (byte) 0xF0;

        // TOC
        System.arraycopy(frame, 0, buffer, rtphl + 1, 1);
        // The frame type is bits 3 to 6 of the TOC byte; for example, a TOC of 0x3C gives 60 >> 3
        // = 7. The payload length is that type's bit count rounded up to whole bytes.
        int frameType = Math.abs(buffer[rtphl + 1]) >> 3 & 0xF;

        int frameLength = (sFrameBits[frameType] + 7) / 8;

        // Actual payLoad
        System.arraycopy(frame, 1, buffer, rtphl + 2, frameLength);

        // Each AMR-NB frame holds 160 samples, so at 8000 Hz ts grows by 160e9 / 8000 = 20000000
        // ns, which is 20 ms.
        ts += 160 * 1000 * 1000000L / samplingRate;
        socket.updateTimestamp(ts);
        socket.markNextPacket();

        // The packet size is the 12-byte RTP header, one CMR byte, one TOC byte and the payload.
        send(frameLength + rtphl + 2);
    }

    public static void main(String[] args) {
        System.out.println("aaa");
    }
}
