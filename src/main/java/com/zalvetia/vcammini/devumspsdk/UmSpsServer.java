/*
 * Wraps a native streaming server behind static methods that share mLock. start launches the
 * native server and an OSD thread that blocks inside readOsdDataUmSysServer. stop shuts the server
 * down and joins that thread. hasClient and sendVideoData pass through only while mStopped is
 * false. appendAscii maps character codes onto MachineState's OSD text overlay without taking the
 * lock.
 */
package com.zalvetia.vcammini.devumspsdk;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

public class UmSpsServer {
    //lock the Java thread on native calls to ensure that only one call to the native layer at one time.

    static final boolean DEBUG = false;

    /**
     * Lives for one server session; the thread ends when the native read call returns.
     */
    private static class OsdThread extends Thread {
        @Override public void run() {

            Utils.d("Start the OSD thread: readOsdDataUmSysServer",DEBUG);
            readOsdDataUmSysServer();
            Utils.d("The OSD thread is over: readOsdDataUmSysServer",DEBUG);
        }
    }

    /**
     * Guards mOsdThread, mStopped and every native call except readOsdDataUmSysServer, which runs
     * on the OSD thread outside the lock.
     */
    static Object mLock = new Object();
    static OsdThread mOsdThread;
    /**
     * Starts true, so the first start goes ahead and a stop before any start does nothing.
     */
    static boolean mStopped = true;

    public static boolean hasClient() {
        synchronized (mLock) {
            return hasClientUmSysServer();
        }
    }

    public static void start(int width,
                             int height,
                             int videoFrameRate,
                             int videoBitRate) {
        synchronized (mLock) {
            // A second start while running returns early, so its width, height, frame rate and bit
            // rate are not applied.
            if ( mStopped == false) {
                return;
            }

            Utils.d("About to start the UmSys Server.",DEBUG);
            startUmSysServer(width, height, videoFrameRate, videoBitRate);
            Utils.d("The UmSys Server is started.",DEBUG);

            if (mOsdThread != null) { // if the previous thread has not returned, then wait
                try {
                    mOsdThread.join();
                } catch (InterruptedException ignored) {}
            }

            mOsdThread = new OsdThread();
            mOsdThread.start();

            mStopped = false;
        }
    }

    /**
     * The log line comes before the lock, so it appears even while another thread holds mLock.
     */
    public static void stop() {
        Utils.d("About to lock and stop the UmSys Server.",DEBUG);
        synchronized (mLock) {
            if ( mStopped == true ) {
                return;
            }

            Utils.d("About to stop the UmSys Server.",DEBUG);
            stopUmSysServer();
            Utils.d("The UmSys Server is stopped.",DEBUG);

            if (mOsdThread != null) {
                try { // wait for the OSD thread to finish
                    // Joining while holding mLock means start, hasClient and sendVideoData wait
                    // until the native read returns after stopUmSysServer. An interrupt is ignored
                    // and the thread reference is cleared anyway.
                    mOsdThread.join();
                } catch (InterruptedException ignored) {
                }

                mOsdThread = null;
            }
            Utils.d("The Osd Thread is joined.",DEBUG);

            mStopped = true;
        }
    }

    public static void sendVideoData(byte[] buffer, int len) {
        synchronized (mLock) {
            // Frames sent while stopped are dropped silently; len is passed to native unchanged.
            if ( mStopped == true ) {
                return;
            }

            sendVideoDataUmSysServer(buffer, len);
        }
    }

    /**
     * Runs on the caller's thread and does not take mLock, so it can be called while start or stop
     * holds it.
     */
    public static void appendAscii(int asciiCode) { //sent to MachineState
        Utils.d("in Java appendAscii:" + asciiCode, DEBUG);
        MachineState ms = MachineState.getInstance();
        if (ms == null) {
            return;
        }
        // Codes outside 0 to 255 are ignored.
        if (asciiCode < 0 || asciiCode > 255) {
            return;
        }

        // 8 deletes the last character and 10 starts a new line. 9 becomes a single space (32).
        // Any other code is appended as that character, e.g. 65 appends 'A'.
        switch (asciiCode) {
            case 8:
                ms.getOsdState().textOverlayDelete(); break;
            case 10:
                ms.getOsdState().textOverlayNewLine(false); break;
            case 9:
                ms.getOsdState().textOverlayAppend((char) 32, false); break;
            default:
                ms.getOsdState().textOverlayAppend((char) asciiCode, false);
        }
    }

    private static native boolean startUmSysServer( int width,
                                                    int height,
                                                    int videoFrameRate,
                                                    int videoBitRate);

    private static native boolean hasClientUmSysServer();

    private static native void sendVideoDataUmSysServer(byte[] buffer, int len);

    private static native boolean stopUmSysServer();

    private static native void readOsdDataUmSysServer();
}
