/*
 * Sends RTP packets from the inherited buffer ring to every valid subscriber listed in
 * MachineState rather than to a fixed destination, using each client's video or audio port. The
 * sender thread takes committed buffers in order, sends each to every client, then frees the slot
 * for the producer. It ends when no buffer is committed for four seconds.
 */
package com.zalvetia.vcammini.libstream;

import android.util.Log;

import com.zalvetia.vcammini.domian.MobileClient;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import net.majorkernelpanic.streaming.rtp.RtpSocket;

public class MobileClientRtpSocket extends RtpSocket {

    private boolean mForVideo = true;

    private MachineState machineState = MachineState.getInstance();

    public void setForVideo(boolean forVideo) {
        mForVideo=forVideo;
    }

    /**
     * Destinations come from the subscriber list at send time, so any fixed destination is
     * ignored.
     */
    @Override
    public void setDestination(InetAddress dest, int dport, int rtcpPort){
        // Do nothing
    }


    @Override
    public void run() {
        long delta = 0;
        Statistics stats = new Statistics(50, 3000);
        try {
            // Waits mCacheSize milliseconds before handling the first packet.
            Thread.sleep(mCacheSize);
            while (mBufferCommitted.tryAcquire(4,TimeUnit.SECONDS)) {

                // Polls every 10 ms while the ring holds no requested slot. Equal indices with every
                // slot taken mean the ring is full, so there is no wait.
                while(mBufferOut==mBufferIn && mBufferRequested.availablePermits()>=mBufferCount) {
                    Thread.sleep(10);
                }

                if (mOldTimestamp != 0) {
                    if (mTimestamps[mBufferOut] - mOldTimestamp > 0) {
                        stats.push(mTimestamps[mBufferOut] - mOldTimestamp);
                    } else if (mTimestamps[mBufferOut] - mOldTimestamp < 0) {
                        // A timestamp lower than the previous one is only logged.
                        Log.e("RtpSocket", "TS: " + mTimestamps[mBufferOut] + " OLD: " + mOldTimestamp);
                    }

                    delta += mTimestamps[mBufferOut] - mOldTimestamp;
                    if (delta > 500000000L || delta < 0) {
                        delta = 0;
                    }
                }
                mOldTimestamp = mTimestamps[mBufferOut];

                // The first 36 packets are not sent to anyone. After that the counter is held at
                // 36, so it cannot overflow.
                if (mCount++ > 35) {
                    mCount = 36;
                    Iterator<MobileClient> iter = machineState.getValidSubscribers();
                    while (iter.hasNext()) {
                        MobileClient mc = iter.next();
                        // The same packet object is readdressed for each client before each send.
                        mPackets[mBufferOut].setAddress(mc.getNetIP());
                        mPackets[mBufferOut].setPort(mForVideo ? mc.getVideoPort() : mc.getAudioPort());

                        mSocket.send(mPackets[mBufferOut]);
                    }

                }

                // Wraps the read index and hands the slot back to the producer through
                // mBufferRequested.
                if (++mBufferOut>=mBufferCount) mBufferOut = 0;
                mBufferRequested.release();

            }
        } catch (Exception e) {
            Utils.e("Error in mobile client rtp thread!!!");
            Utils.e(e);
        }
        // On exit, whether by timeout or error, the thread reference is cleared and the buffer
        // ring is reset.
        mThread = null;
        resetFifo();
    }


}
