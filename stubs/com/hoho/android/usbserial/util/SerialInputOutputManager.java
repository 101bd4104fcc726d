/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager
 * (com.hoho.android.usbserial.util), written from this project's callers
 * (vcammini/usbserial/USBConnection). Run on an executor, it reads the port until stop() and hands
 * every non-empty read to the listener's onNewData; writeAsync queues bytes that a writer thread,
 * started by run, sends in order. The first read or write error ends both and goes to onRunError;
 * errors after stop() are not reported.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialInputOutputManager implements Runnable {

    private static final int WRITE_TIMEOUT = 1000;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final LinkedBlockingQueue<byte[]> mWriteQueue = new LinkedBlockingQueue<>();
    private volatile boolean mRunning = true;
    private Thread mWriter;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void writeAsync(byte[] data) {
        mWriteQueue.add(data);
    }

    public synchronized void stop() {
        mRunning = false;
        if (mWriter != null) mWriter.interrupt();
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!mRunning) return;
            mWriter = new Thread(this::writeLoop, "SerialInputOutputManager writer");
            mWriter.start();
        }
        try {
            while (mRunning) {
                byte[] data = mPort.read();
                if (data.length > 0 && mRunning) mListener.onNewData(data);
            }
        } catch (Exception e) {
            fail(e);
        }
        stop();
    }

    private void writeLoop() {
        try {
            while (mRunning) mPort.write(mWriteQueue.take(), WRITE_TIMEOUT);
        } catch (InterruptedException stopped) {
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        synchronized (this) {
            if (!mRunning) return;
            stop();
        }
        mListener.onRunError(e);
    }
}
