/*
 * Applies a "DateTime" set command in two steps: it updates the system time, then rebuilds the
 * on-screen date and time formats from the command's 24-hour flag and date order. Messages that
 * are not set commands are ignored, and no reply is returned.
 */
package com.zalvetia.vcam.shared.network.control.handler.keys;

import android.util.Log;

import com.zalvetia.vcam.shared.SharedMachine;
import com.zalvetia.vcam.shared.network.control.handler.KeyHandler;
import com.zalvetia.vcam.shared.network.netty.codec.commands.DateTimeCommand;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class DateTimeHandler implements KeyHandler {

    private static final String TAG = "DateTimeHandler";
    private SharedMachine mMachine;

    @Override
    public String[] keyNames() {
        return new String[]{ "DateTime" };
    }

    public DateTimeHandler(SharedMachine machine) {
        mMachine = machine;
    }

    @Override
    public JSONObject handle(JSONObject msg) throws Exception {

        if (DateTimeCommand.Companion.isSetCmd(msg)) {
            DateTimeCommand cmd = new DateTimeCommand(msg);

            // The clock is updated before the display formats change.
            mMachine.updateSystemTime(cmd.getDate());

            // In 24-hour mode the pattern is "HH:mm:ss". Otherwise it is "hh:mm:ss a", which
            // renders 15:04:05 as "03:04:05 PM".
            String displayHH = cmd.is24Hr() ? "HH" : "hh";
            String displayA = cmd.is24Hr() ? "" : " a";
            String displayTimeFormat = displayHH + ":mm:ss" + displayA;
            String displayDateFormat = "yyyy-MM-dd";

            // Year-first is the default; MDY and DMY replace it, and any other order keeps
            // yyyy-MM-dd.
            if (cmd.getDateOrder() == DateTimeCommand.DateFormat.MDY) displayDateFormat = "MM-dd-yyyy";
            else if (cmd.getDateOrder() == DateTimeCommand.DateFormat.DMY)
                displayDateFormat = "dd-MM-yyyy";
            Log.i(TAG, "Set OSD date time format: " + displayDateFormat + " " + displayTimeFormat);

            // Both SimpleDateFormat objects use the default locale.
            mMachine.setDateTimeFormat(new SimpleDateFormat(displayDateFormat), new SimpleDateFormat(displayTimeFormat));
        }
        return null;
    }

    @Override
    public void release() {

    }
}
