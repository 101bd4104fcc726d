/*
 * An eagerly built singleton StorageDriver for the SD card. The constructor sets the inherited
 * mountPoint from the platform's SD root path, and getMediaFolder returns a File for the
 * platform's SD path.
 */
package com.zalvetia.vcammini.system;

import java.io.File;

public class SDDriver extends StorageDriver
{
        private static final boolean DEBUG = false;
        /**
         * Built during class initialisation, so the first use of SDDriver also triggers the first
         * PlatformDeptsGetter call if nothing made it earlier.
         */
        private static SDDriver instance = new SDDriver();
        private PlatformDepts platformDeptsInstance;
        private SDDriver()
        {
                platformDeptsInstance =  PlatformDeptsGetter.getPlatformDepts();
                mountPoint = platformDeptsInstance.getSdcardRootPath();
        }

        public static SDDriver getInstance()
        {
                return instance;
        }

        @Override
        public String toString()
        {
                return "SD Card is detected. \n" + super.toString();
        }


        @Override
        public File getMediaFolder()
        {
                return new File(platformDeptsInstance.getSdcardPath());
        }
}
