/*
 * Stores the company name from a "CompanyName" request on the shared machine.
 * responseToCompanyNameChange reports it back, nested under the same key.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyNameHandler implements KeyHandler {

    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{ "CompanyName" };
    }

    public CompanyNameHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        if (msg.has("CompanyName")) {
            String company = msg.getString("CompanyName");
            mMachine.setCompanyName(company);
        }
        // Always returns null, so any reply has to be built through responseToCompanyNameChange.
        return null;
    }

    @Override
    public void release() {

    }

    /**
     * Produces {"CompanyName":{"CompanyName":name}}, with the key repeated at both levels.
     */
    public static JSONObject responseToCompanyNameChange(SharedMachine machine) throws JSONException {

        JSONObject rs = new JSONObject();
        JSONObject rsWrapper = new JSONObject();
        rs.put("CompanyName", machine.getCompanyName());
        rsWrapper.put("CompanyName", rs);

        return rsWrapper;
    }
}
