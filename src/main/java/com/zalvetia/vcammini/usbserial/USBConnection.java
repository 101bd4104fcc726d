/*
 * Keeps one USB serial link to a device chosen by vendor and product id and bound to the CDC ACM
 * driver. boot() probes for the device, opens it at 115200 baud with 8 data bits, 1 stop bit and
 * no parity, and then runs a SerialInputOutputManager on a single-thread executor. That manager
 * feeds incoming bytes to a USBMessageReceiver. A run error triggers reboot(), which is release()
 * followed by boot(). The booted flag, the port and the manager are shared state, so the public
 * lifecycle methods are synchronized on the instance.
 */
package com.zalvetia.vcammini.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class USBConnection {
    final String TAG = "USBConnection";
    private UsbSerialPort mPort;
    private USBMessageReceiver mUSBMessageReceiver = new USBMessageReceiver();
    private final UsbManager mUsbService;
    private ExecutorService mExecutor;
    private final Context mContext;
    private SerialInputOutputManager.Listener mListener;
    private SerialInputOutputManager mSerialIoManager;
    private int vid;
    private int pid;


    /**
     * Set only after the I/O manager is submitted, and cleared first thing in release().
     */
    private boolean booted = false;

    public USBConnection(Context context, int vid, int pid) {
        mContext = context;
        mUsbService = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        this.vid = vid;
        this.pid = pid;
    }

    /**
     * Returns true at once if already running. Building a new executor and listener here lets
     * boot() follow a release() that dropped the old ones.
     */
    public synchronized boolean boot() {
        if (isBooted()) return true;
        Log.i("MCU", "Connection to normal mcu");

        mExecutor = Executors.newSingleThreadExecutor();
        mListener = new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                USBConnection.this.mUSBMessageReceiver.dataArrive(data);
            }

            @Override
            public void onRunError(final Exception error) {
                // Reconnection runs on its own thread rather than on the I/O manager's thread,
                // which release() stops.
                new Thread() {
                    @Override
                    public void run() {
                        Logger.INSTANCE.logE(Logger.Code.MCU_USB_ERROR, "onRunError", error);
                        Log.e("MCU", "Something wrong with mcu, reconnect");
                        reboot();
                    }
                }.start();
            }
        };

        UsbSerialPort port = null;
        int count = 10;
        // Probes until the device is found, at most 11 times, 30 ms apart. count falls from 10 and
        // the loop gives up once it drops below 0, about 330 ms in all.
        while (port == null) {
            if ((port = probeDevice(mUsbService)) != null) break;
            count--;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {}
            if (count < 0) {
                Log.e("MCU", "Failed to find the MCU device");
                return false;
            }
        }
        int con_count = 10;
        // Up to 10 connection attempts, 500 ms apart, so about 5 seconds before boot() reports
        // failure.
        for (int i = 0; i < con_count; i++) {
            if (connectToPort(port)) {
                startToRunUSBThread();
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
        }
        return false;
    }

    public synchronized void reboot() {
        release();
        boot();
    }

    public synchronized void write(byte[] data) {
        // Data is dropped when the link is not running, since there is no manager to queue it.
        if (this.mSerialIoManager != null)
            this.mSerialIoManager.writeAsync(data);

    }


    public synchronized void release() {
        Log.i("MCU", "Release USB connection");
        // Each teardown step catches its own exceptions, so a failing stop or close still lets the
        // later steps run and leaves every field cleared.
        booted = false;
        try {
            if (mSerialIoManager != null) {
                mSerialIoManager.stop();
                mSerialIoManager = null;
            }
        } catch (Exception e) {}
        try {
            if (mPort != null) {
                mPort.close();
                mPort = null;
            }
        } catch (Exception e) {}
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    public boolean isBooted() {
        return booted;
    }

    public UsbSerialPort probeDevice(UsbManager usbMgr) {
        ProbeTable customTable = new ProbeTable();
        // The custom probe table binds only this vid and pid to the CDC ACM driver, so other
        // attached devices are not matched.
        customTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(customTable);
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbMgr);
        if (availableDrivers == null || availableDrivers.isEmpty()) {
            return null;
        }
        // Take the first port of the first available driver.
        UsbSerialDriver driver = availableDrivers.get(0);
        List<UsbSerialPort> ports = driver.getPorts();
        if (ports == null || ports.isEmpty()) return null;
        UsbSerialPort port = ports.get(0);
        return port;
    }

    protected synchronized boolean connectToPort(UsbSerialPort port) {
        Log.d("MCU", "connectToPort: " + port);
        try {
            // Calls Utils.grandUsbAccess and then continues only if UsbManager reports permission
            // for the device.
            Utils.grandUsbAccess(mContext, port.getDriver().getDevice());
            boolean b = mUsbService.hasPermission(port.getDriver().getDevice());
            if (!b) return false;
            // mPort is set before connectToDevice() because that method reads it, and it is
            // cleared again on failure so startToRunUSBThread() never runs on a half-open port.
            mPort = port;
            boolean rs = connectToDevice();
            if (!rs) {
                mPort = null;
            }
            Log.d("MCU", "connectToPort: " + rs);
            return rs;
        } catch (Exception e) {
            Log.e("MCU", "Failed to connect to mcu");
        }
        Log.d("MCU", "connectToPort failed ");
        return false;
    }


    private synchronized void startToRunUSBThread() {
        // The guard prevents a second manager from being started on the same port.
        if (mPort != null && mSerialIoManager == null) {
            mSerialIoManager = new SerialInputOutputManager(mPort, mListener);
            mExecutor.submit(mSerialIoManager);
            booted = true;
            Log.i("MCU", "usb connected");
        }
    }

    private boolean connectToDevice() {
        if (mPort == null) return false;
        UsbDevice device = mPort.getDriver().getDevice();
        if (device == null) return false;
        if (device.getInterfaceCount() == 0) {
            Log.e("USBConnection", "0 interface.");
            return false;
        }
        if (mUsbService == null) return false;
        UsbDeviceConnection connection = mUsbService.openDevice(device);
        if (connection == null) return false;
        try {
            mPort.open(connection);
            mPort.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            return true;
        } catch (IOException e) {
            try {
                mPort.close();
            } catch (IOException e2) {
            }
            mPort = null;
            return false;
        }
    }

}
