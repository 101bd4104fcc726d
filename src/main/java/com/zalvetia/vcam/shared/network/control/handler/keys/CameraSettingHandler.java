/*
 * Applies camera picture settings and auto-exposure from a "CameraSetting" request to the shared
 * machine. responseToCameraSettingChange reports the machine's current values in the same nested
 * shape. handle never replies directly and always returns null.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingHandler implements KeyHandler{

    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{ "CameraSetting" };
    }

    public CameraSettingHandler (SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        if (msg.has("CameraSetting")) {
            JSONObject values = msg.getJSONObject("CameraSetting");

            // Only the "Set" instruction acts; any other instruction is ignored.
            if ( "Set".equals(values.getString("Instruction"))) {

                // getInt throws if one of the four values is missing, which aborts the request
                // before any setting changes.
                int brightness = values.getInt("Brightness");
                int contrast = values.getInt("Contrast");
                int hue = values.getInt("Hue");
                int saturation = values.getInt("Saturation");
                // AE defaults to 1 (on) when absent; any other value turns auto-exposure off.
                int ae = values.optInt("AE", 1);

                mMachine.setCameraSettings(brightness, contrast, hue, saturation);
                mMachine.coaxTurnAE(ae==1);
            }
        }

        return null;
    }

    @Override
    public void release() {

    }

    /**
     * Produces {"CameraSetting":{Brightness,Contrast,Hue,Saturation,AE}}, with AE reported as 1 or
     * 0.
     */
    public static JSONObject responseToCameraSettingChange(SharedMachine machine) throws JSONException {

        JSONObject rs = new JSONObject();
        rs.put("Brightness", machine.getCameraBrightness());
        rs.put("Contrast", machine.getCameraContrast());
        rs.put("Hue", machine.getCameraHue());
        rs.put("Saturation", machine.getCameraSaturation());
        rs.put("AE", machine.coaxAEOn() ? 1 : 0);

        JSONObject rsWrapper = new JSONObject();
        rsWrapper.put("CameraSetting", rs);

        return rsWrapper;
    }

}
