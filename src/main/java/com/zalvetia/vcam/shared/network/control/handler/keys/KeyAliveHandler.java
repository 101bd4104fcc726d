/*
 * Answers a keep-alive ping by echoing it.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.KeepAliveCommand;

import org.json.JSONObject;

public class KeyAliveHandler implements KeyHandler{

    @Override
    public String[] keyNames() {
        return new String[]{ "KeepAlive" };
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        // getInt throws if the key is missing or not numeric; a value of 1 is echoed, and any
        // other value gets no reply.
        if (msg.getInt("KeepAlive") == KeepAliveCommand.VALUE) {
            JSONObject rs = new JSONObject();
            rs.put("KeepAlive", KeepAliveCommand.VALUE);
            return rs;
        } else {
            return null;
        }
    }

    @Override
    public void release() {

    }
}
