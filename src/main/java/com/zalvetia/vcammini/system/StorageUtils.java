/*
 * Holds media type codes, a random file-name helper and StorageInfo, which describes one storage
 * path and asks PlatformDepts whether it is USB or SD card storage.
 */
package com.zalvetia.vcammini.system;

import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.RandomStringUtils;

class StorageUtils {
    private static final String TAG = "StorageUtils";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_TMP = 3;
    public static final int MEDIA_TYPE_AUDIO = 4;

    /**
     * The name is 16 random alphanumeric characters with no timestamp or extension, so uniqueness
     * rests on randomness alone.
     */
    static String generateUniqueFileName() {
        return RandomStringUtils.randomAlphanumeric(16);
    }

    /**
     * All fields are final, and file is built once from path in the constructor.
     */
    static class StorageInfo implements Serializable {
        private static final long serialVersionUID = 1232311212L;
        private final String path;
        private final boolean readonly;
        private final boolean removable;
        private final int number;
        private final File file;

        @Override
        public String toString() {
            return "path: " + path + "\treadonly: " + readonly
                    + "\tremovable: " + removable + "\tnumber: " + number;
        }

        public StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
            file = new File(path);
        }

        public File getFile() {
            return file;
        }

        /**
         * Just the inverse of the readonly flag given at construction.
         */
        public boolean writable() {
            return !readonly;
        }

        /**
         * Scans only direct children. A name that equals update.zip after trimming and
         * lower-casing, such as "Update.ZIP ", is passed to Utils.ramdonFileName. Returns quietly
         * if the path cannot be listed.
         */
        public void clearUpdateZip() {
            if(file==null)
                return;

            String[] children = file.list();
            if(children==null)
                return;
            for (String filename : children) {
                if(filename==null)
                    continue;
                if("update.zip".equals(filename.trim().toLowerCase())) {
                    File updatezip = new File(file, filename);
                    Utils.ramdonFileName(updatezip);
                }
            }
        }

        /**
         * Both checks pass the stored path to PlatformDepts and return its answer.
         */
        public boolean isUSB() {
            PlatformDepts pd = MachineState.getPlatformDepts();
            return pd.isUsbPathOrParent(this.path);
        }

        public boolean isSDCard() {
            PlatformDepts pd = MachineState.getPlatformDepts();
            return pd.isSdcardPathOrParent(this.path);
        }
    }

}
