/*
 * Handles the LedBrightness control key. The message is parsed into a LedBrightnessCommand, and if
 * it passes check() and its level lies within 0 to 10, that level goes to the shared machine to
 * set the lights. No reply is ever produced.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.LedBrightnessCommand;

import org.json.JSONObject;

public class LedBrightnessHandler implements KeyHandler {
    SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"LedBrightness"};
    }

    public LedBrightnessHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        LedBrightnessCommand command = new LedBrightnessCommand(msg);
        // When check() fails, the message is dropped silently and null is returned, the same as on
        // success.
        if(command.check()){
            int level = command.getLevel();
            // Levels outside 0..10 are ignored
            if(level < 0 || level > 10){
                return null;
            }
            mMachine.tuneLights(level);
        }

        return null;
    }

    @Override
    public void release() {

    }
}
