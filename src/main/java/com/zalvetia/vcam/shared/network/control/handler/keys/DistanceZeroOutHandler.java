/*
 * Triggers the shared machine's distance zero-out on a "ZeroOut" request.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONObject;

public class DistanceZeroOutHandler implements KeyHandler{

    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{ "ZeroOut" };
    }

    public DistanceZeroOutHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        // The key's value is ignored; its presence alone triggers the reset, and no reply is sent.
        if (msg.has("ZeroOut")) {
            mMachine.distanceZeroOut();
        }
        return null;
    }

    @Override
    public void release() {

    }
}
