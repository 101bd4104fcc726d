/*
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (com.hoho.android.usbserial.driver),
 * written from this project's callers (vcammini/usbserial/USBConnection). A USB CDC ACM device with
 * one port. open claims the communications interface (class 2, if the device has one) and the CDC
 * data interface (class 10) and takes the data interface's bulk IN and OUT endpoints.
 * setParameters sends SET_LINE_CODING on the control endpoint. Writes are bulk OUT transfers;
 * each read queues a UsbRequest on the bulk IN endpoint with a buffer of the endpoint's maximum
 * packet size and waits for it with requestWait.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    /** Class request to an interface, host to device. */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface, mDataInterface;
        private UsbEndpoint mReadEndpoint, mWriteEndpoint;
        private UsbRequest mReadRequest;
        private ByteBuffer mReadBuffer;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) throw new IOException("Already open");
            mConnection = connection;
            try {
                for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                    UsbInterface intf = mDevice.getInterface(i);
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) mControlInterface = intf;
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) mDataInterface = intf;
                }
                // A device with no interface of class 10 fails here in this stub, while the
                // library also opens a device that has a single interface, using it for both
                // control and data.
                if (mDataInterface == null) throw new IOException("No CDC data interface");
                if (mControlInterface != null && !connection.claimInterface(mControlInterface, true)) {
                    throw new IOException("Could not claim the control interface");
                }
                if (!connection.claimInterface(mDataInterface, true)) throw new IOException("Could not claim the data interface");
                for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = endpoint;
                    else mWriteEndpoint = endpoint;
                }
                if (mReadEndpoint == null || mWriteEndpoint == null) throw new IOException("No bulk endpoints");
                mReadRequest = new UsbRequest();
                if (!mReadRequest.initialize(connection, mReadEndpoint)) throw new IOException("Could not set up the read request");
                mReadBuffer = ByteBuffer.allocate(mReadEndpoint.getMaxPacketSize());
            } catch (IOException e) {
                release();
                throw e;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub checks no argument, while the library throws IllegalArgumentException for
            // a baud rate of zero or less.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), // bCharFormat: 0 one stop bit, 2 two
                    (byte) parity,                           // bParityType: 0 none
                    (byte) dataBits,
            };
            int index = mControlInterface != null ? mControlInterface.getId() : 0;
            if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        /**
         * This read takes no buffer or timeout and blocks in requestWait until a packet comes; the
         * library's read fills a buffer the caller passes, returns the byte count and can time
         * out.
         */
        @Override
        public byte[] read() throws IOException {
            mReadBuffer.clear();
            if (!mReadRequest.queue(mReadBuffer)) throw new IOException("Could not queue the read request");
            if (mConnection.requestWait() == null) throw new IOException("Read request failed");
            byte[] data = new byte[mReadBuffer.position()];
            mReadBuffer.flip();
            mReadBuffer.get(data);
            return data;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int offset = 0; offset < src.length; ) {
                int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeout);
                if (n <= 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) throw new IOException("Already closed");
            release();
        }

        private void release() {
            if (mReadRequest != null) {
                mReadRequest.cancel();
                mReadRequest.close();
                mReadRequest = null;
            }
            if (mDataInterface != null) mConnection.releaseInterface(mDataInterface);
            if (mControlInterface != null) mConnection.releaseInterface(mControlInterface);
            mConnection.close();
            mConnection = null;
            mControlInterface = mDataInterface = null;
            mReadEndpoint = mWriteEndpoint = null;
        }
    }
}
