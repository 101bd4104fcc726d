/*
 * Contract for control-message handlers. keyNames lists the top-level JSON keys a handler claims,
 * handle processes a request and returns a response or null, and release frees whatever the
 * handler holds.
 */
package com.zalvetia.vcam.shared.network.control.handler;

import org.json.JSONObject;

/**
 * Abstract handler to process the request and response control call which json format data is not static.
 */
public interface KeyHandler {

    public void release();
    public String[] keyNames();

    /**
     * Should prevent to modify the json object directly.
     * @param msg The request's json object which will be read only.
     * @return The response's json object if not the function might return null.
     * @throws Exception
     */
    public JSONObject handle(JSONObject msg) throws Exception ;

}
