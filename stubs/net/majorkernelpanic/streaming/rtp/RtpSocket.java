/*
 * Stand-in for libstreaming's RtpSocket (net.majorkernelpanic.streaming.rtp.RtpSocket), written
 * from this project's callers (libstream/MobileClientRtpSocket and the packetizers). It keeps a
 * ring of mBufferCount UDP packets, each starting with a 12-byte RTP header (version 2, payload
 * type 96, sequence number, timestamp, SSRC). A packetizer takes a buffer with requestBuffer,
 * writes its payload after the header, sets timestamp and marker and commits it through
 * AbstractPacketizer.send. The first commit opens the UDP socket and starts the sender thread; its
 * run() and where packets go (setDestination) are the subclass's (MobileClientRtpSocket), which
 * takes committed buffers from mBufferOut on and frees each through mBufferRequested. No RTCP is
 * sent.
 */
package net.majorkernelpanic.streaming.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.Semaphore;

public abstract class RtpSocket implements Runnable {

    /** Size of each packet buffer; the packetizers here write up to 4972 bytes. */
    public static final int MTU = 5000;

    protected MulticastSocket mSocket;
    protected DatagramPacket[] mPackets;
    private final byte[][] mBuffers;
    protected long[] mTimestamps;
    protected Semaphore mBufferRequested, mBufferCommitted;
    protected int mBufferIn, mBufferOut;
    protected int mBufferCount = 300;
    /** Milliseconds the sender thread waits before its first packet. */
    protected int mCacheSize = 0;
    protected long mOldTimestamp = 0;
    /** Packets handled by the current sender thread. */
    protected int mCount = 0;
    protected Thread mThread;

    private int mSeq = 0;
    private long mClock = 0;
    private int mTtl = 64;

    public RtpSocket() {
        mBuffers = new byte[mBufferCount][];
        mPackets = new DatagramPacket[mBufferCount];
        mTimestamps = new long[mBufferCount];
        for (int i = 0; i < mBufferCount; i++) {
            mBuffers[i] = new byte[MTU];
            mPackets[i] = new DatagramPacket(mBuffers[i], 1);
            mBuffers[i][0] = (byte) 0x80; // version 2, no padding, no extension, no CSRC
            mBuffers[i][1] = (byte) 96;   // dynamic payload type
        }
        resetFifo();
    }

    /** Empties the ring: every buffer free, none committed. */
    protected void resetFifo() {
        mBufferIn = 0;
        mBufferOut = 0;
        mCount = 0;
        mOldTimestamp = 0;
        mBufferRequested = new Semaphore(mBufferCount);
        mBufferCommitted = new Semaphore(0);
    }

    public void setSSRC(int ssrc) {
        for (byte[] buffer : mBuffers) setLong(buffer, ssrc, 8, 12);
    }

    /** The RTP clock rate in Hz, used to turn nanosecond timestamps into RTP timestamps. */
    public void setClockFrequency(long clock) {
        mClock = clock;
    }

    public void setTimeToLive(int ttl) {
        mTtl = ttl;
    }

    /** Where the packets go; rtcpPort would take RTCP, which this socket does not send. */
    public abstract void setDestination(InetAddress dest, int dport, int rtcpPort);

    /** Waits for a free buffer and returns it with the marker bit cleared. */
    public byte[] requestBuffer() throws InterruptedException {
        mBufferRequested.acquire();
        mBuffers[mBufferIn][1] &= 0x7F;
        return mBuffers[mBufferIn];
    }

    /** timestamp is in nanoseconds. */
    public void updateTimestamp(long timestamp) {
        mTimestamps[mBufferIn] = timestamp;
        setLong(mBuffers[mBufferIn], timestamp / 1000L * mClock / 1000000L, 4, 8);
    }

    /** Sets the marker bit of the current buffer (last packet of a frame). */
    public void markNextPacket() {
        mBuffers[mBufferIn][1] |= 0x80;
    }

    /** Numbers the current buffer, hands length bytes of it to the sender thread, starting it if needed. */
    public void commitBuffer(int length) throws IOException {
        setLong(mBuffers[mBufferIn], ++mSeq, 2, 4);
        mPackets[mBufferIn].setLength(length);
        if (++mBufferIn >= mBufferCount) mBufferIn = 0;
        mBufferCommitted.release();
        if (mThread == null) {
            if (mSocket == null) {
                mSocket = new MulticastSocket();
                mSocket.setTimeToLive(mTtl);
            }
            mThread = new Thread(this);
            mThread.start();
        }
    }

    private static void setLong(byte[] buffer, long n, int begin, int end) {
        for (end--; end >= begin; end--) {
            buffer[end] = (byte) n;
            n >>= 8;
        }
    }

    /** Average of the last count values pushed; after period ms without a push it starts over. */
    protected static class Statistics {
        private final long[] mValues;
        private final long mPeriod;
        private int mIndex = 0, mSize = 0;
        private long mLastPush = 0;

        public Statistics(int count, long period) {
            mValues = new long[count];
            mPeriod = period;
        }

        public void push(long value) {
            long now = System.currentTimeMillis();
            if (now - mLastPush > mPeriod) mSize = 0;
            mLastPush = now;
            mValues[mIndex] = value;
            mIndex = (mIndex + 1) % mValues.length;
            if (mSize < mValues.length) mSize++;
        }

        public long average() {
            if (mSize == 0) return 0;
            long sum = 0;
            for (int i = 1; i <= mSize; i++) sum += mValues[(mIndex - i + mValues.length) % mValues.length];
            return sum / mSize;
        }
    }
}
