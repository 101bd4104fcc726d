/*
 * Starts a storage format for the drive type named in a "Format" request. It streams progress back
 * over the connection's pipeline through a FormatCb, and handle itself returns null. Each progress
 * report goes out as {"Format":{"Progress":p,"disk":"HDD"|"USB"}}.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.KeyChanged;
import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import io.netty.channel.ChannelPipeline;

import org.json.JSONException;
import org.json.JSONObject;

public class FormatHandler implements KeyHandler {

    private ChannelPipeline mPipeline;
    private SharedMachine mMachine;
    public FormatHandler(ChannelPipeline pipeline,SharedMachine machine) {
        mPipeline = pipeline;
        mMachine = machine;
    }

    /**
     * Receives the storage type and a percentage for each progress report during a format.
     */
    public interface FormatCb {
        public void putJsonKeyFormat(KeyChanged.StorageType type, int percent);
    }

    @Override
    public String[] keyNames() {
        return new String[]{"Format"};
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if (msg.has("Format")) {
            String driveType = msg.getString("Format");
            // The callback captures mPipeline, so reports go to the connection that asked for the
            // format.
            FormatCb cb = new FormatCb() {
                @Override
                public void putJsonKeyFormat(KeyChanged.StorageType type, int percent) {
                    // Reports are dropped while the pipeline is null or the channel is inactive;
                    // formatting itself is not stopped.
                    if (mPipeline != null && mPipeline.channel().isActive()) {
                        try {
                            JSONObject values = new JSONObject();
                            values.put("Progress", percent);
                            // Any storage type other than HDD is reported as "USB".
                            values.put("disk", type == KeyChanged.StorageType.HDD ? "HDD" : "USB");
                            JSONObject rsWrapper = new JSONObject();
                            rsWrapper.put("Format", values);
                            mPipeline.write(rsWrapper);
                            // Flushing after every write sends each percentage at once rather than
                            // batching them.
                            mPipeline.flush();
                        } catch (JSONException e) {
                            // A JSON error is logged and that single report is skipped.
                            mMachine.logException(e);
                        }
                    }
                }
            };

            mMachine.storageFormat(driveType, cb);
        }
        return null;
    }

    @Override
    public void release() {

    }
}
