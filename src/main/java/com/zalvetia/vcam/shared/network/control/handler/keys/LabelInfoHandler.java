/*
 * Handles on-screen label requests. "LabelInfo" returns the stored labels with their usage counts.
 * "Label" carries an Instruction that adds, deletes, edits or applies a label in the machine's OSD
 * state. responseToOsdCurrentLabel reports the label currently shown. Only LabelInfo produces a
 * direct reply; Label changes return null.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelInfoHandler implements KeyHandler {

    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{ "LabelInfo", "Label" };
    }

    public LabelInfoHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        // When both keys are present, LabelInfo wins and the Label instruction is not run.
        if (msg.has("LabelInfo")) {
            return responseToOsdLabels(mMachine);
        } else if (msg.has("Label")) {

            JSONObject jsonObject = msg.getJSONObject("Label");
            // A Label without an Instruction does nothing.
            if(jsonObject.has("Instruction")){

                // Instructions must match exactly, including case: "Add", "Delete", "Edit" and
                // lowercase "apply".
                if("Add".equals(jsonObject.getString("Instruction"))){
                    String content = jsonObject.getString("LabelData");
                    mMachine.getOsdState().addOsdlable(content);

                }else if("Delete".equals(jsonObject.getString("Instruction"))){
                    String content = jsonObject.getString("DelLabel");
                    mMachine.getOsdState().deleteOsdlable(content);

                }else if("Edit".equals(jsonObject.getString("Instruction"))){
                    String content = jsonObject.getString("SrcLabel");
                    String dest = jsonObject.getString("SrcLabel");
                    mMachine.getOsdState().editOsdlable(content, dest);

                }else if("apply".equals(jsonObject.getString("Instruction"))){
                    String content = jsonObject.getString("LabelData");
                    mMachine.getOsdState().applyOsdLabel(content);
                }
            }

        }
        return null;
    }

    @Override
    public void release() {

    }

    /**
     * Produces {"Label":{"CurLabel":content}}.
     */
    public static JSONObject responseToOsdCurrentLabel(SharedMachine machine) throws JSONException {

        JSONObject rs = new JSONObject();
        rs.put("CurLabel", machine.getOsdState().getCurrOsdContent());

        JSONObject rsWrapper = new JSONObject();
        rsWrapper.put("Label", rs);
        return rsWrapper;
    }

    public static JSONObject responseToOsdLabels(SharedMachine machine) throws JSONException {
        JSONArray labelJsonObjs = new JSONArray();
        // getOsdLabelsContent fills these parallel 512-slot buffers and returns how many entries
        // it wrote; only that many are read.
        int size = 512;
        String[] content = new String[size];
        int[] count = new int[size];
        int nums = machine.getOsdState().getOsdLabelsContent( content, count);

        for (int i = 0; i < nums; i++) {
            JSONObject labelJsonObj = new JSONObject();
            labelJsonObj.put("UsageCount", count[i]);
            // DefaultLabel is always the string "false", not a boolean.
            labelJsonObj.put("DefaultLabel", "false");
            labelJsonObj.put("LabelName", content[i]);
            labelJsonObjs.put(labelJsonObj);
        }

        JSONObject rs = new JSONObject();
        // Produces {"LabelInfo":{"labels":[{UsageCount,DefaultLabel,LabelName},...]}}, kept in
        // buffer order.
        rs.put("labels", labelJsonObjs);
        JSONObject rsWrapper = new JSONObject();
        rsWrapper.put("LabelInfo", rs);

        return rsWrapper;
    }

}
