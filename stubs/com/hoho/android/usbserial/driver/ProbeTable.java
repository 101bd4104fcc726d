/*
 * Stand-in for usb-serial-for-android's ProbeTable (com.hoho.android.usbserial.driver), written
 * from this project's callers (vcammini/usbserial/USBConnection): which driver serves which
 * vendor and product id.
 */
package com.hoho.android.usbserial.driver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeTable {

    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(Arrays.asList(vendorId, productId), driverClass);
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProducts.get(Arrays.asList(vendorId, productId));
    }
}
