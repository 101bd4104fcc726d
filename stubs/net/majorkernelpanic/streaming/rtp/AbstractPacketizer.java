/*
 * Stand-in for libstreaming's AbstractPacketizer (net.majorkernelpanic.streaming.rtp), written
 * from this project's callers (the packetizers in vcammini/libstream). A packetizer reads encoded
 * media from an input stream on its own thread (run) and sends it as RTP packets through its
 * RtpSocket, which every packetizer of this project sets itself (a MobileClientRtpSocket); rtphl
 * is the RTP header length in front of every payload.
 */
package net.majorkernelpanic.streaming.rtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public abstract class AbstractPacketizer implements Runnable {

    protected static final int rtphl = 12;

    protected RtpSocket socket;
    protected InputStream is;
    protected byte[] buffer;
    /** Timestamp of the current frame, in nanoseconds. */
    protected long ts = 0;

    Thread mThread;

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    public void setDestination(InetAddress dest, int rtpPort, int rtcpPort) {
        socket.setDestination(dest, rtpPort, rtcpPort);
    }

    public void setTimeToLive(int ttl) {
        socket.setTimeToLive(ttl);
    }

    public void start() {
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }

    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /** Sends the current buffer of the socket: the RTP header plus length - rtphl payload bytes. */
    protected void send(int length) throws IOException {
        socket.commitBuffer(length);
    }
}
