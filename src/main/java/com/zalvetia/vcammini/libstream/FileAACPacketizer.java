/*
 * Reads an ADTS AAC byte stream, splits it into whole frames and hands each frame to the media
 * container's frame receiver. run scans for the ADTS sync word and reads the 7-byte header. It
 * then takes the frame length from the header and reads the rest of the frame into the same
 * buffer. An RTP path follows that splits a frame into packets with an AU header, but any frame
 * with a positive length skips it. The socket is a MobileClientRtpSocket marked as audio.
 */
package com.zalvetia.vcammini.libstream;


import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.util.Random;

import net.majorkernelpanic.streaming.audio.AACStream;
import net.majorkernelpanic.streaming.rtp.AACADTSPacketizer;

/**
 * accombine with {@link FileAACStream}
 */
public class FileAACPacketizer extends AACADTSPacketizer {
    // 静态成员
    private static final boolean DEBUG = false;

    /**
     * Fetched once, when the packetizer is created; a later change to the container's receiver is
     * not seen here.
     */
    private AvcSession.StreamDataArrivedCall callback = MediaGene.getTheAviContainer().getFrameReceiver();
    /**
     * Starts at 8000, which the constructor uses as the socket clock; the RTP path replaces it
     * from each frame header.
     */
    protected int samplingRate = 8000;

    FileAACPacketizer() {
        socket = new MobileClientRtpSocket();
        socket.setSSRC(new Random().nextInt());
        socket.setClockFrequency(samplingRate); // Audio format

        ((MobileClientRtpSocket) socket).setForVideo(false);
    }

    @Override
    public void run() {

        Utils.d("AAC ADTS packetizer started !", DEBUG);

        int sum, len;

        byte[] buffer = new byte[1 << 13];

        try {
            while (!Thread.interrupted()) {
                //
                // Read a complete ADTS frame
                //
                byte zeroByte;
                byte secondByte;
                // Searches for the ADTS sync word
                while(true) {
                    // A byte of 0xFF followed by a byte whose high nibble is 0xF marks a header.
                    // When the second byte fails that test it is dropped, and scanning resumes
                    // with the byte after it.
                    zeroByte = (byte) is.read();
                    if((zeroByte & 0xFF) == 0xFF) {
                        secondByte = (byte) is.read();
                        if((secondByte & 0xF0) == 0xF0) break;
                    }
                }

                // Evaluates to 0xFF, the first sync byte. The fill below reads header bytes 2 to
                // 6.
                buffer[0] = (byte) (0xFF & 0xFF);
                buffer[1] = secondByte;
                fill(buffer, 2, 5);

                int profile;
                // The 13-bit frame length is built from the low 2 bits of byte 3, all of byte 4
                // and the top 3 bits of byte 5. For bytes 0x00, 0x20 and 0x60 it is 256 + 3 = 259,
                // header included.
                int frameLength = ((buffer[3] & 0x03) << 11) | ((buffer[4] & 0xFF) << 3)
                        | ((buffer[5] & 0xFF) >> 5);
                Utils.d("ADTS frameLength:"+frameLength, DEBUG);

                // Reads the rest of the frame after the 7 byte ADTS header
                fill(buffer, 7, frameLength - 7);
                // The callback receives the whole frame, header included, with frameLength as its
                // size.
                callback.audioArrived(buffer, frameLength, false, System.currentTimeMillis());

                // Frames with a positive length are only handed to the callback
                if(frameLength > 0) continue;

                // RTP process
                samplingRate = AACStream.AUDIO_SAMPLING_RATES[(buffer[2] & 0x3C) >> 2];
                // Both values come from byte 2: bits 2 to 5 index AUDIO_SAMPLING_RATES, and the
                // top two bits plus one give the profile.
                profile = ((buffer[2] & 0xC0) >> 6) + 1; // 1 to 2 (AAC LC)
                Utils.d("profile:" + profile, DEBUG);
                // 1024 samples per frame, in ns
                ts += 1024 * 1000 * 1000000L / samplingRate;
                // At 44100 Hz, the step added to ts above is 1024e9 / 44100 = 23219954 ns.
                sum = 0;
                while (sum < frameLength) {
                    // requesting buffer
                    buffer = socket.requestBuffer();
                    // set timestamp
                    socket.updateTimestamp(ts);
                    // The payload goes out in chunks of at most 4956 bytes, and only the last
                    // chunk is marked. A 259-byte frame therefore leaves as one marked packet.
                    if (frameLength - sum > 4956) {
                        len = 4956;
                    } else {
                        len = frameLength - sum;
                        socket.markNextPacket();
                    }
                    sum += len;
                    fill(buffer, rtphl + 4, len);
                    // AU-headers-length field: contains the size in bits of a
                    // AU-header
                    // 13+3 = 16 bits -> 13bits for AU-size and 3bits for AU-Index /
                    // AU-Index-delta
                    buffer[rtphl] = 0;
                    buffer[rtphl + 1] = 0x10;

                    // AU-size: frame length in bytes (13 bits)
                    buffer[rtphl + 2] = (byte) (frameLength >> 5);
                    // For a length of 259, byte 2 is 259 >> 5 = 0x08 and byte 3 is the low byte of
                    // 259 << 3, which is 0x18. That leaves the 3-bit index at 0.
                    buffer[rtphl + 3] = (byte) (frameLength << 3);

                    // AU-Index
                    buffer[rtphl + 3] &= 0xF8;
                    buffer[rtphl + 3] |= 0x00;
                    // The packet size covers the RTP header, the 4 AU-header bytes and len payload
                    // bytes.
                    send(rtphl + len + 4);
                }
            }
        } catch (IOException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index past the end of a buffer is logged and ends the thread; I/O errors and
            // interrupts end it without logging.
            Utils.e(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
        }

        Utils.d("AAC ADTS packetizer stopped !", DEBUG);
    }

}
