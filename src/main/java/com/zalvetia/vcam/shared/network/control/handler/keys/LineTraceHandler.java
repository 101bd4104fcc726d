/*
 * Maps a text LineTrace setting from a control message onto a numeric value on the shared machine,
 * and builds the nested reply that reports the current value back.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LineTraceHandler implements KeyHandler {
    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"LineTrace"};
    }

    public LineTraceHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        // getString throws JSONException when the key is absent. The match is case-sensitive, and
        // any value other than 33k, 83k or OFF leaves the machine unchanged.
        String trace = msg.getString("LineTrace");
        if ("33k".equals(trace)) {
            mMachine.setLineTrace(33000);
        }
        else if ("83k".equals(trace)) {
            mMachine.setLineTrace(83000);
        }
        else if ("OFF".equals(trace)) {
            mMachine.setLineTrace(0);
        }
        return null;
    }

    @Override
    public void release() {

    }

    /**
     * The reply nests the value under the same key twice, so a stored 33000 gives {"LineTrace":
     * {"LineTrace": 33000}}.
     */
    public static JSONObject responseToLineTrace(SharedMachine machine) throws JSONException {
        JSONObject rs = new JSONObject();
        rs.put("LineTrace", machine.getLineTrace());

        JSONObject rsWrapper = new JSONObject();
        rsWrapper.put("LineTrace", rs);

        return rsWrapper;
    }
}
