/*
 * Reads H.264 NAL units from the encoder input stream, one per send() call, and forwards each one
 * to the frame receiver taken from the AVI container. While wifi or a hotspot is connected, each
 * unit also goes to MachineState for network output. send() parses the unit's prefix into header
 * and naluLength, fillNalUnitCache() reads the body into nalUnitCache, and writeNal() forwards it,
 * putting the SPS/PPS block from the SpsppsGetter ahead of every IDR unit. After preStop(), send()
 * no longer parses units; it reads and discards input until a TryAgainException, which it reports
 * as a camera failure.
 */
package com.zalvetia.vcammini.libstream;

import android.util.Log;

import com.zalvetia.vcammini.domian.NalUnitCache;
import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Random;

import net.majorkernelpanic.streaming.rtp.H264Packetizer;
import net.majorkernelpanic.streaming.rtp.MediaCodecInputStream;

class FileH264Packetizer extends H264Packetizer {

    private final static boolean DEBUG = false;
    /**
     * Shared by all instances as the discard target while draining after preStop(). Its length
     * sets how many bytes each drain read asks for.
     */
    private static byte[] fakeBuffer = new byte[10_000_000];

    private MachineState machineState = MachineState.getInstance();

    // To notify the output stream
    private AvcSession.StreamDataArrivedCall callback;

    protected NalUnitCache nalUnitCache;

    private SimpleDateFormat timeFormater = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private int bytesPerSecond = 0;
    private int framePerSecond = 0;

    private SpsppsGetter mSpsppsGetter;

    /**
     * Scratch buffer holding the SPS/PPS block plus a key frame for network output. It starts at
     * 1000 bytes and only ever grows.
     */
    private byte[] keyFrameWrap = new byte[1000];

    private boolean preStopped = false;

    /**
     * Replaces the inherited socket with a MobileClientRtpSocket that ignores destinations and
     * sends to subscribers. A random SSRC and the 90 kHz clock used for H.264 RTP timestamps are
     * set before streaming starts.
     */
    public FileH264Packetizer(SpsppsGetter spsppsGetter) {
        super();
        nalUnitCache = new NalUnitCache(0);
        callback = MediaGene.getTheAviContainer().getFrameReceiver();
        mSpsppsGetter = spsppsGetter;
        socket = new MobileClientRtpSocket();
        socket.setSSRC(new Random().nextInt());
        socket.setClockFrequency(90000);
        ((MobileClientRtpSocket) socket).setForVideo(true);
    }

    @Override
    public void stop() {
        super.stop();
    }

    protected void writeNal(byte[] nal, int nalLen) throws IOException {

        // Reads the NAL type that send() left in header[4], so writeNal must run after send() has
        // parsed the current unit. Type 5 is an IDR slice.
        boolean isKey = (header[4] & 0x1f) == 5;
        // The receiver gets the SPS/PPS block as a separate call, flagged by the fourth argument,
        // before the frame itself.
        if (isKey && mSpsppsGetter.getSPSPPS() != null) {
            // append spspps before the I frame
            callback.videoArrived(mSpsppsGetter.getSPSPPS(), mSpsppsGetter.getSPSPPS().length, false, true, System.currentTimeMillis());
        }

        // notify the observer
        callback.videoArrived(nal, nalLen, isKey, false, System.currentTimeMillis());

        // If wifi or hotspot is connected, also send the frame out
        if (machineState.isWifiConnected() || machineState.isHotspotConnected()) {
            // For the network, the SPS/PPS block and the key frame are joined into one buffer and
            // sent as a single frame. For example, a 30-byte block and a 5000-byte unit need 5030
            // bytes, so the 1000-byte initial buffer is replaced.
            if (isKey && mSpsppsGetter.getSPSPPS() != null) {
                if (keyFrameWrap.length < mSpsppsGetter.getSPSPPS().length + nalLen) {
                    keyFrameWrap = new byte[mSpsppsGetter.getSPSPPS().length + nalLen];
                }
                System.arraycopy(mSpsppsGetter.getSPSPPS(), 0, keyFrameWrap, 0, mSpsppsGetter.getSPSPPS().length);
                System.arraycopy(nal, 0, keyFrameWrap, mSpsppsGetter.getSPSPPS().length, nalLen);
                // Only the SPS/PPS length plus nalLen bytes are valid. The buffer may be larger,
                // left over from an earlier frame.
                MachineState.getInstance().sendFrameData(keyFrameWrap, mSpsppsGetter.getSPSPPS().length + nalLen);
            } else {
                MachineState.getInstance().sendFrameData(nal, nalLen);
            }
        }
    }

    /**
     * Called by the stream before it stops. From then on send() drains instead of parsing, and
     * isPreStop() reports the flag to the superclass.
     */
    public void preStop() {
        preStopped = true;
    }

    @Override
    protected boolean isPreStop() {
        return preStopped;
    }

    @Override
    protected void send() throws IOException, InterruptedException {
        if (preStopped) {
            fakePrepareAfterPreStop();
            return;
        }
        try {
            // Mode 0 carries length-prefixed units: four big-endian length bytes followed by the
            // NAL header byte, which lands in header[4].
            if (streamType == 0) {
                // NAL units are preceeded by their length, we parse the length
                fill(header, 0, 5);
                ts += delay;
                // Example: header bytes 00 00 12 34 give a length of 4660. A set top bit makes the
                // int negative, which the range check below catches.
                naluLength = header[3]&0xFF | (header[2]&0xFF)<<8 | (header[1]&0xFF)<<16 | (header[0]&0xFF)<<24;
                // Lengths above 500000 or below zero are treated as lost alignment, and resync()
                // is called.
                if (naluLength > 500000 || naluLength < 0) {
                    Utils.e("Wrong naluLength: " + naluLength);
                    resync();
                }
            } else if (streamType==1) {
                // Nothing preceds the NAL units
                fill(header, 0, 5);
                // The timestamp comes from the encoder buffer info and is converted from
                // microseconds to nanoseconds.
                ts = ((MediaCodecInputStream)is).getLastBufferInfo().presentationTimeUs*1000;
                // The five bytes already read are a four-byte start code and the NAL header. The
                // unit length is therefore the header byte plus whatever remains in the buffer.
                naluLength = is.available()+1;
                // If the first three bytes are not zero, there is no start code. The mode switches
                // to 2 and this call returns without writing, so the next call reads with the
                // one-byte layout.
                if (!(header[0]==0 && header[1]==0 && header[2]==0)) {
                    // Turns out, the NAL units are preceded with 1 byte headers
                    streamType = 2;
                    return;
                }
            } else {
                // Nothing preceds the NAL units
                fill(header, 0, 1);
                // Copied to header[4] so that writeNal and the cache preparation find the header
                // byte in the same place in every mode.
                header[4] = header[0];
                ts = ((MediaCodecInputStream)is).getLastBufferInfo().presentationTimeUs*1000;
                naluLength = is.available()+1;
            }

            // Parses the NAL unit type
            int type = header[4]&0x1F;

            fillNalUnitCache();

            // The length passed on is the cache's NAL length plus 4. That is the byte count the
            // receiver and the network are given from getNalBytes().
            writeNal(nalUnitCache.getNalBytes(), nalUnitCache.getNalLen() + 4);

        } catch (TryAgainException e) {
            // A TryAgainException is only logged, followed by a one-second pause before send()
            // returns with nothing written.
            Utils.e(e);
            Thread.sleep(1000);
        }
    }

    private void sendRTP(int type, int _nalLength, NalUnitCache.CacheCopy cache) {

        int sum = 1;
        try {
            // If the stream carries its own SPS and PPS, stop injecting ours after a few of them
            if (type == 7 || type == 8) {
                Log.v("H264Packetizer","SPS or PPS present in the stream.");
                count++;
                if (count>4) {
                    sps = null;
                    pps = null;
                }
            }

            // Send SPS and PPS before each key frame
            if (type==5 && sps != null && pps != null) {
                buffer = socket.requestBuffer();
                if (buffer != null) {
                    socket.markNextPacket();
                    socket.updateTimestamp(ts);
                    System.arraycopy(sps, 0, buffer, rtphl, sps.length);
                    super.send(sps.length+rtphl);
                }
                buffer = socket.requestBuffer();
                if (buffer != null) {
                    socket.markNextPacket();
                    socket.updateTimestamp(ts);
                    System.arraycopy(pps, 0, buffer, rtphl, pps.length);
                    super.send(pps.length+rtphl);
                }
            }

            if (_nalLength <= 4958) {
                buffer = socket.requestBuffer();
                if (buffer == null) {
                    return;
                }
                buffer[rtphl] = header[4];
                cache.fill(buffer, rtphl+1, _nalLength-1);

                socket.updateTimestamp(ts);
                socket.markNextPacket();
                super.send(_nalLength +rtphl);

            } else {
                header[0] = (byte) (header[4]&0x60&0xFF);
                header[0] += 28;
                header[1] = (byte) (header[4]&0x1F);
                header[1] += 0x80;

                while (sum < _nalLength) {
                    buffer = socket.requestBuffer();
                    if (buffer == null) {
                        return;
                    }
                    buffer[rtphl] = header[0];
                    buffer[rtphl+1] = header[1];
                    socket.updateTimestamp(ts);
                    int _fillLen = _nalLength -sum > 4958 ? 4958 : _nalLength -sum;
                    int len;
                    if ((len = cache.fill(buffer, rtphl+2, _fillLen)) < 0) return;
                    sum += len;
                    if (sum >= _nalLength) {
                        // Last packet before next NAL
                        buffer[rtphl+1] += 0x40;
                        socket.markNextPacket();
                    }
                    super.send(len+rtphl+2);
                    // clear the start bit for the following fragments
                    header[1] = (byte)(header[1]&0x7F);
                }
            }

        } catch (Exception e) {
            Utils.e(e);
        }
    }

    /**
     * If the cache array cannot hold NAL_BYTES_START plus the unit length, a new, larger
     * NalUnitCache replaces it. The body is then read after the header byte already taken into
     * header, hence naluLength - 1 bytes.
     */
    protected void fillNalUnitCache() throws IOException, InterruptedException, TryAgainException {
        int min = NalUnitCache.NAL_BYTES_START + naluLength;
        if (nalUnitCache.getNalBytes().length < min) {
            nalUnitCache = new NalUnitCache(min);
        }
        nalUnitCache.prepareCache(naluLength, header[4]);

        int len = fill(
                nalUnitCache.getNalBytes(),
                NalUnitCache.NAL_BYTES_START,
                naluLength - 1);

        // A short read is only logged. send() still forwards the unit with the length the cache
        // was prepared with.
        if (len != naluLength -1)
            Utils.e("not fully read a frame !!!!!!!");

    }

    /**
     * Reads and discards input in fakeBuffer-sized chunks and has no exit except an exception. A
     * TryAgainException is reported to MachineState as a camera failure and rethrown as
     * IOException, so send() ends with an error.
     */
    @Override
    protected void fakePrepareAfterPreStop() throws IOException, InterruptedException {
        try {
            while (true) {
                fill(fakeBuffer, 0, fakeBuffer.length);
            }
        } catch (TryAgainException e) {
            machineState.touchCameraFail();
            throw new IOException(e);
        }
    }

}
