/*
 * Serves the Update key in two forms. A plain string equal to the check phrase asks the shared
 * machine to list update files. The reply then reports no memory stick, no update files, or the
 * file names found. An object with Instruction Start launches an update from a named USB file, or
 * from a URL with optional size, offset and properties. Progress replies are built separately
 * through responseUpdateProgress.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import android.util.Log;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.UpdateCommand;

import io.netty.channel.ChannelPipeline;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHandler implements KeyHandler {
    static final String TAG = "UpdateHandler";

    private SharedMachine mMachine;

    public UpdateHandler(ChannelPipeline pipeline, SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public String[] keyNames() {
        return new String[]{"Update"};
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if (msg.has("Update")) {
            // The message from App will be:
            // { "Update": { "Instruction": "Start", "FileName": "NameOfFile" } }
            // { "Update": { "Instruction": "Start", "Url": "http://192.168.1.77/update" } }
            // { "Update": "Check update file" }
            try {
                // Only a value that is exactly the check phrase matches. Any other value falls
                // through to the object handling below.
                String cmd = msg.optString("Update", "");
                if ("Check update file".equals(cmd)) {
                    List<String> otaFiles = new LinkedList<>();
                    // checkFile fills otaFiles. A true result is reported as no memory stick
                    // before the list is looked at.
                    if (mMachine.checkFile(otaFiles)) {
                        JSONObject rs = new JSONObject();
                        rs.put("Status", "No memory stick");

                        JSONObject rsWrapper = new JSONObject();
                        rsWrapper.put("Update", rs);

                        return rsWrapper;
                    }


                    if(otaFiles.isEmpty()){
                        JSONObject rs = new JSONObject();
                        rs.put("Status", "No update files");

                        JSONObject rsWrapper = new JSONObject();
                        rsWrapper.put("Update", rs);

                        return rsWrapper;
                    }

                    JSONObject rs = new JSONObject();
                    rs.put("Status", "Update file exist");
                    JSONArray updates = new JSONArray();
                    // Each name becomes its own object, so two files give "Files": [{"FileName":
                    // a}, {"FileName": b}].
                    for (String n:otaFiles){
                        JSONObject fName = new JSONObject();
                        fName.put("FileName",n);
                        updates.put(fName);
                    }
                    rs.put("Files", updates);

                    JSONObject rsWrapper = new JSONObject();
                    rsWrapper.put("Update", rs);

                    return rsWrapper;
                }
            }
            catch (JSONException e) {
                // A JSON error while building a check reply is logged, and control continues to
                // the object branch.
                Log.e(UpdateHandler.TAG, e.getLocalizedMessage(), e);
            }

            // A string value other than the check phrase makes getJSONObject throw JSONException,
            // which propagates out of handle to its caller.
            JSONObject cmdObj = msg.getJSONObject("Update");
            if (cmdObj.has("Instruction")) {
                String instruction = cmdObj.getString("Instruction");
                // Any instruction other than Start, or a Start with neither FileName nor Url, does
                // nothing.
                if ("Start".equals(instruction)) {
                    if (cmdObj.has("FileName")) {
                        String fileName = cmdObj.getString("FileName");
                        Log.d("OTA", "Start USB update: " + fileName);
                        mMachine.updateFile("usb://" + fileName, null);
                    }
                    else if (cmdObj.has("Url")) {
                        String url = cmdObj.getString("Url");
                        // FileSize is always put in the map, as -1 when absent. Size, Offset and
                        // Properties are added under lowercase keys only when present.
                        long fileSize = cmdObj.optLong("FileSize", -1l);
                        Map<String, Object> info = new HashMap<>();
                        info.put("FileSize", fileSize);
                        if (cmdObj.has("Size")) {
                            info.put("size", cmdObj.getLong("Size"));
                        }
                        if (cmdObj.has("Offset")) {
                            info.put("offset", cmdObj.getLong("Offset"));
                        }
                        if (cmdObj.has("Properties")) {
                            info.put("properties", cmdObj.getString("Properties"));
                        }
                        mMachine.updateFile(url, info);
                    }
                }
            }
        }

        return null;
    }

    public static JSONObject responseUpdateProgress(int progress, String status) {
        return UpdateCommand.Companion.buildProgressUpdate(progress, status).getJson();
    }

    @Override
    public void release() {

    }

    public interface ProgressCB {
        void progressUpdate(int progress);
    }
}
