/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial.driver),
 * written from this project's callers (vcammini/usbserial/USBConnection). findAllDrivers goes
 * through UsbManager.getDeviceList(): a device whose vendor and product id the probe table maps to
 * CdcAcmSerialDriver gets that driver when its interfaces include a CDC data interface (class 10).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (mProbeTable.findDriver(device.getVendorId(), device.getProductId()) != CdcAcmSerialDriver.class) continue;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    drivers.add(new CdcAcmSerialDriver(device));
                    break;
                }
            }
        }
        return drivers;
    }
}
