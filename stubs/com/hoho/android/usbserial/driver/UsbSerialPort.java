/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial.driver), written
 * from this project's callers (vcammini/usbserial/USBConnection, SerialInputOutputManager here):
 * one serial port of a driver, opened on a UsbDeviceConnection. read() waits for the next USB
 * packet and returns its bytes; write() sends all bytes or throws.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    byte[] read() throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
