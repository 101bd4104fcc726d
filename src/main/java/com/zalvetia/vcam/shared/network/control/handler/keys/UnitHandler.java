/*
 * Reads or sets the shared machine's distance unit. A get request returns the current unit. A set
 * request passes the parsed unit to the machine and gets no reply.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.KeyChanged;
import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.UnitCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitHandler implements KeyHandler {
    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{"Unit"};
    }

    public UnitHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if(UnitCommand.Companion.isCmdGet(msg)){
                // Any unit other than FEET is reported here as Meter.
                if(mMachine.getDistanceUnits() == KeyChanged.DistanceUnit.FEET){
                    return UnitCommand.Companion.buildCmd(UnitCommand.Unit.Feet);
                }
                else{
                    return UnitCommand.Companion.buildCmd(UnitCommand.Unit.Meter);
                }
        }
        else if(UnitCommand.Companion.isCmd(msg)){
            // The get test runs first, so a message that satisfies both isCmdGet and isCmd is
            // treated as a query.
            mMachine.setDistanceUnit(new UnitCommand(msg).getCmdUnit());
        }

        return null;
    }

    @Override
    public void release() {

    }

    /**
     * This maps METER to Meter and every other value to Feet. It builds the reply with buildRes
     * rather than the buildCmd used in handle.
     */
    public static JSONObject responseToDistanceUnit(SharedMachine machine) throws JSONException {
        return UnitCommand.Companion.buildRes(
                (machine.getDistanceUnits() == KeyChanged.DistanceUnit.METER)
                    ? UnitCommand.Unit.Meter : UnitCommand.Unit.Feet
        );
    }
}
