/*
 * Applies video encoding settings from an Encode message to the shared machine, and builds a
 * CameraInfo reply describing the current encoding. handle acts only when EncodeCommand.check
 * accepts the message, and it returns null in every case.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.EncodeCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoResolutionHandler implements KeyHandler {
    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"Encode", "CameraInfo"};
    }

    public VideoResolutionHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if(EncodeCommand.Companion.check(msg)) {
            EncodeCommand ec = new EncodeCommand(msg);
            mMachine.setVideoResolution(ec.getResolution(), ec.getFps(),ec.getQuality());
        }

        return null;
    }

    @Override
    public void release() {

    }

    public static final JSONObject responseToCameraInfo(SharedMachine machine) throws JSONException {
        JSONObject rs = new JSONObject();
        // The snapshot encoding is always reported as 720P, whatever the video settings are.
        rs.put("SnapEncode", "720P");
        // Height buckets: above 1000 reports 1080P, above 700 reports 720P, and anything else
        // reports 480P. For example, 1080 gives 1080P, 720 gives 720P and exactly 700 gives 480P.
        if(machine.getVideoHeight() > 1000) {
            rs.put("VideoEncode", "1080P");
            rs.put("VideoSize", "1080P");
        }else if(machine.getVideoHeight() > 700) {
            rs.put("VideoEncode", "720P");
            rs.put("VideoSize", "720P");
        }else {
            rs.put("VideoEncode", "480P");
            rs.put("VideoSize", "480P");
        }
        rs.put("VideoEncodeFPS", machine.getVideoFPS());
        // VideoFormat is always sent as an empty string.
        rs.put("VideoFormat", "");
        rs.put("VideoEncodeQuality", machine.getVideoQuality());

        JSONObject wrapperRs = new JSONObject();
        wrapperRs.put("CameraInfo", rs);

        return wrapperRs;
    }
}
