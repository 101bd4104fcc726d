/*
 * Singleton StorageDriver for the USB drive, taking its mount point from the PlatformDepts USB
 * root path and its media folder from the separate USB path; its own platformDeptsInstance is
 * initialized before the constructor body reads it.
 */
package com.zalvetia.vcammini.system;

import java.io.File;

public class USBDriver extends StorageDriver {
    private static USBDriver instance = new USBDriver();
    private PlatformDepts platformDeptsInstance = PlatformDeptsGetter.getPlatformDepts();

    public static USBDriver getInstance() {
        return instance;
    }

    private USBDriver() {
        mountPoint = platformDeptsInstance.getUsbRootPath();
    }

    @Override
    public String toString() {
        return "USB drive is detected. \n" + super.toString();
    }

    @Override
    public File getMediaFolder() {
        return new File(platformDeptsInstance.getUsbPath());
    }

}
