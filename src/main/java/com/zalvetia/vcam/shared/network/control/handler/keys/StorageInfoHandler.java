/*
 * Answers a StorageInfo Get request with the machine's drives and their capacity. The machine is
 * handed a callback and reports each drive through it. Every report appends one object to an array
 * holding the drive type, total space and remaining space. The array is then wrapped under the
 * StorageInfo key.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageInfoHandler implements KeyHandler {
    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"StorageInfo"};
    }

    public StorageInfoHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        // Only the exact instruction Get produces a reply. Other values, or a message without the
        // key, return null.
        if (msg.has("StorageInfo")) {
            String inst = msg.getString("StorageInfo");
            if ("Get".equals(inst)) {
                return responseToGetStorageInfo(mMachine);
            }
        }
        return null;
    }

    @Override
    public void release() {

    }

    public static JSONObject responseToGetStorageInfo(SharedMachine machine) throws JSONException {
        JSONArray rs = new JSONArray();
        JSONObject rsWrapper = new JSONObject();
        StorageInfoCB cb = (drive, totalSpace, freeSpace) -> {
            String driveType = "USB";
            switch (drive) {
                case HDD:
                    driveType = "HDD";
                    break;
                case USB:
                    driveType = "USB";
                    break;
                case SDCARD:
                    driveType = "SDCARD";
                    break;
            }

            // If building an entry throws, that drive is left out and later reports still append
            // normally.
            try {
                JSONObject item = new JSONObject();
                item.put("DriverType", driveType);
                item.put("TotalSpace", totalSpace);
                item.put("RemainSpace", freeSpace);

                rs.put(item);
            } catch (JSONException e) {
            }
        };

        machine.getStorageInfo(cb);
        // The array is attached after getStorageInfo returns, so the reply holds the entries
        // reported by then. With no reports it is an empty array.
        rsWrapper.put("StorageInfo", rs);

        return rsWrapper;
    }

    public interface StorageInfoCB {
        void getStorageInfoValue(Drive drive, long totalSpace, long freeSpace);
    }
    public enum Drive {
        USB,
        SDCARD,
        HDD;
    }
}
