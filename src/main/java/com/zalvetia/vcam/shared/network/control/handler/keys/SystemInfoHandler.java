/*
 * Answers a SystemInfo Get request with a device description built by SystemInfoCommand. It uses
 * the serial number, version, build time, USB storage presence and the two update-support flags,
 * all read from the shared machine.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.SystemInfoCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoHandler implements KeyHandler {
    private SharedMachine mMachine;

    public SystemInfoHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public String[] keyNames() {
        return new String[]{"SystemInfo"};
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        // Any other instruction, or a message without the key, gets no reply.
        if (msg.has("SystemInfo")) {
            String command = msg.getString("SystemInfo");
            if ("Get".equals(command)) {
                return responseToSystemInfo(mMachine);
            }
        }
        return null;
    }

    @Override
    public void release() {

    }

    public static JSONObject responseToSystemInfo(SharedMachine machine) throws JSONException {
        // USB presence counts as true whenever getUsbStorageInfo returns a non-null value,
        // whatever its content.
        SystemInfoCommand res = SystemInfoCommand.Companion.buildRes(
                machine.getSerialNo(), machine.getVersion(), machine.getBuildTime(),
                machine.getUsbStorageInfo() != null, machine.getSupportOtaUpdate(),
                machine.getSupportDriveUpdate()
                );
        return res.getJsonObject();
    }
}
