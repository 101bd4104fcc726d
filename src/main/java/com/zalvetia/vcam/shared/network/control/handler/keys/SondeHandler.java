/*
 * Turns a Sonde control message into machine calls. The parsed command type switches the sonde on
 * or off, selects one of three frequencies, or asks for the current state. The query is the only
 * case that returns a reply; every other type returns null.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.SondeCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SondeHandler implements KeyHandler {
    SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"Sonde"};
    }

    public SondeHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        SondeCommand.Type cmd = new SondeCommand(msg).getType();
        switch (cmd){
            case ON:
                mMachine.setSonde(true);
                break;
            case OFF:
                mMachine.setSonde(false);
                break;
            // The f33k type stores 32768, while f512 and f640 store the values in their names.
            case f33k:
                mMachine.setSondeFreq(32768);
                break;
            case f512:
                mMachine.setSondeFreq(512);
                break;
            case f640:
                mMachine.setSondeFreq(640);
                break;
            case QUERY:
                return responseToSonde(mMachine);
        }
        return null;
    }

    @Override
    public void release() {

    }
    /**
     * Builds the state reply from the enabled flag and the stored frequency. It is static, so it
     * can report the sonde state without a handler instance.
     */
    public static final JSONObject responseToSonde(SharedMachine machine) throws JSONException {
        return SondeCommand.Companion.buildJsonReturn(machine.sondeEnabled(),machine.getSondeFreq()).getMsg();
    }
}
