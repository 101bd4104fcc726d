/*
 * Responds to a Reset key by clearing either the on-screen label state or the whole machine, and
 * never replies.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONObject;

public class ResetHandler implements KeyHandler {
    SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"Reset"};
    }

    public ResetHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if (msg.has("Reset")) {
            String target = msg.getString("Reset");
            // Matching is case-sensitive: "label" and "ALL" are the only accepted targets, and any
            // other value is ignored.
            if ("label".equals(target)) {
                mMachine.getOsdState().resetOsdLabel();
            }
            else if ("ALL".equals(target)) {
                mMachine.resetAll();
            }
        }

        return null;
    }

    @Override
    public void release() {

    }
}
