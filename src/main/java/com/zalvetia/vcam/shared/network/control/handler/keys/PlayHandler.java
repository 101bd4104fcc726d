/*
 * Routes playback keys to the shared machine's player, tagging each call with the device id fixed
 * at construction. PlayBack opens a job's file, PlayCtrl passes a control string and PlaySeek
 * passes a position. handle and release are synchronized on the handler, so a release cannot
 * interleave with a command in progress.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONObject;

public class PlayHandler implements KeyHandler {
    private String mDeviceId;
    private SharedMachine mMachine;

    public PlayHandler(String deviceId, SharedMachine machine) {
        mDeviceId = deviceId;
        mMachine = machine;
    }

    @Override
    public String[] keyNames() {
        return new String[]{"PlayBack", "PlayCtrl", "PlaySeek"};
    }

    @Override
    public synchronized JSONObject handle(JSONObject msg) throws Exception {
        // Only the first key present is acted on, checked in the order PlayBack, PlayCtrl,
        // PlaySeek. A message carrying several keys ignores the rest.
        if (msg.has("PlayBack")) {
            JSONObject playback = msg.getJSONObject("PlayBack");
            String jobName = playback.getString("JobName");
            String fileName = playback.getString("FileName");
            mMachine.playerOpen(jobName, fileName, mDeviceId);
        }
        else if (msg.has("PlayCtrl")) {
            String cmd = msg.getString("PlayCtrl");
            mMachine.playerCtrl(mDeviceId, cmd);
        }
        else if (msg.has("PlaySeek")) {
            long pos = msg.getLong("PlaySeek");
            mMachine.playerSeek(mDeviceId, pos);
        }
        return null;
    }

    @Override
    public synchronized  void release() {
        mMachine.playerRelease(mDeviceId);
    }
}
