/*
 * Answers a "JobInfo" search-all request. It lists the machine's job directories, turns each one
 * into a Job and serializes them. The reply has the shape {"JobInfo":{"Jobs":[...]}}; other
 * requests get no reply.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import android.util.Log;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.domain.Job;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.JobInfoCommand;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobInfoHandler implements KeyHandler {

    private static String TAG = "JobInfoHandler";
    private SharedMachine mMachine;

    public JobInfoHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public String[] keyNames() {
        return new String[]{ "JobInfo" };
    }

    @Override
    public JSONObject handle(JSONObject msg) throws JSONException {

        new JobInfoCommand(msg);
        if (JobInfoCommand.Companion.isSearchAll(msg)) {
            return responseToSearchAll(mMachine);
        }
        return null;
    }

    @Override
    public void release() {
    }

    public static JSONObject responseToSearchAll(SharedMachine machine) throws JSONException {
        JSONObject rs = new JSONObject();
        JSONObject jobInfo = new JSONObject();
        // jobInfo is attached before it is filled, which works because the object is shared by
        // reference.
        rs.put("JobInfo", jobInfo);
        JSONArray jobs = new JSONArray();

        try {
            for (File d : machine.listFiles()) {
                // Plain files are skipped; only subdirectories become jobs.
                if (d.isDirectory()) {
                    Job j = Job.Companion.fromDirectory(d, false);
                    JSONObject json = j.toJson();
                    jobs.put(json);
                }
            }
        } catch (Exception e) {
            // Any failure discards the jobs already collected, so the reply holds either every job
            // or an empty list.
            jobs = new JSONArray();

            Log.e(TAG, e.getLocalizedMessage(),e);
        }
        jobInfo.put("Jobs", jobs);

        return rs;
    }
}
