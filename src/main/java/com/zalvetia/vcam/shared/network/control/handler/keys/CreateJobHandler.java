/*
 * Sets the current job name on the shared machine when a request is a job-set command, as judged
 * by JobSyncCommand. responseToCurrentJob builds the matching job-sync reply from the machine's
 * current job.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import android.os.Build;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.JobSyncCommand;

import java.lang.invoke.MethodHandles;

import org.json.JSONObject;

public class CreateJobHandler implements KeyHandler {

    private static String TAG = "";

    static {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            TAG = MethodHandles.lookup().lookupClass().getSimpleName();
        else {
            TAG = "CreateJobHandler";
        }
    }

    private SharedMachine mMachine;

    public CreateJobHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public String[] keyNames() {
        // Both keys go to the same handle, and only messages that JobSyncCommand recognises as set
        // commands change the job.
        return new String[]{ "SyncSelectedJob","CreateJob" };
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {
        if(JobSyncCommand.Companion.isJobSetCmd(msg)) {
            JobSyncCommand cmd = new JobSyncCommand(msg);
            mMachine.setJobName(cmd.getJobName());
        }
        return null;
    }

    @Override
    public void release() {

    }

    public static JSONObject responseToCurrentJob(SharedMachine machine){
       // A null current job is sent as an empty string.
       return JobSyncCommand.Companion.buildJobSyncRes(machine.getCurrentJob() == null ? "" : machine.getCurrentJob());
   }
}
