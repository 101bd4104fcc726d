/*
 * Announces this device on the local network by sending one fixed, pipe-separated text message as
 * a UDP broadcast to port 5000. The message is sent about every two seconds on a background
 * thread. The constructor builds the message and socket. start launches the thread, stop
 * interrupts it, and release also closes the socket.
 */
package com.zalvetia.vcammini.network;

import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.commons.lang3.StringUtils;

public class BoardcastServer implements Server {

    private static final int PORT = 5000;
    /**
     * A TTL of 1 keeps the packets on the local network segment.
     */
    private static final int TTL = 1;
    private static final long SLEEP = 1500;

    private String boardcastMessage = "";
    private Thread mBoardcastThread;
    private MulticastSocket mBroadcastSocket;
    private String mSelfIPAddr;
    private String mBoardcastIpAddr;
    private String mServerName = "";

    public BoardcastServer(boolean hasNetwork, String ipAddr) throws IOException {
        // Without a network, a fixed own address and a fixed subnet broadcast address are used.
        // With a network, the given address is used with the general broadcast address.
        mSelfIPAddr = hasNetwork ? ipAddr : "192.168.43.1";
        mServerName = "TestServerName";
        mBoardcastIpAddr = hasNetwork ? "255.255.255.255" : "192.168.43.255";
        boardcastMessage = StringUtils.join(new String[] {
                "vCam", mSelfIPAddr, mServerName, "working", "0", "3"
        }, "|");

        mBroadcastSocket = new MulticastSocket();
        // If setting up the socket fails, it is closed before the exception is rethrown, so a
        // failed constructor does not keep it open.
        try {
            mBroadcastSocket.setTimeToLive(TTL);
            mBroadcastSocket.setBroadcast(true);
        } catch (IOException e) {
            Utils.safeClose(mBroadcastSocket);
            mBroadcastSocket = null;
            throw e;
        }

    }

    @Override
    public synchronized void release() {
        stop();
        Utils.safeClose(mBroadcastSocket);
    }

    @Override
    public synchronized void start() {
        if(!isStarted()){
            newBoardcastThread().start();
        }
    }

    @Override
    public synchronized void stop() {
        if (mBoardcastThread != null) {
            mBoardcastThread.interrupt();
            mBoardcastThread = null;
        }
    }

    @Override
    public boolean isStarted() {
        return mBoardcastThread != null && mBoardcastThread.isAlive();
    }

    private Thread newBoardcastThread(){
        // Interrupts any thread that is still running, so only one sender loop is active.
        if(mBoardcastThread != null && mBoardcastThread.isAlive()){
            mBoardcastThread.interrupt();
            mBoardcastThread = null;
        }
        mBoardcastThread = new Thread() {
            @Override
            public void run() {
                loop();
                try {
                    Thread.sleep(SLEEP);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        return mBoardcastThread;
    }

    /**
     * Runs until the thread is interrupted. The interrupt is seen in the sleep below, which
     * returns. Send failures are logged and the loop continues.
     */
    private void loop() {
        while (true) {
            try {
                byte[] toSend = boardcastMessage.getBytes();
                final DatagramPacket pack = new DatagramPacket(toSend, toSend.length,
                        InetAddress.getByName(mBoardcastIpAddr), PORT);
                // After release closes the socket, each pass skips the send.
                if (mBroadcastSocket != null && !mBroadcastSocket.isClosed()) {
                    mBroadcastSocket.send(pack);
                }
            } catch (Exception e) {
                Utils.e(e.getMessage());
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

}
