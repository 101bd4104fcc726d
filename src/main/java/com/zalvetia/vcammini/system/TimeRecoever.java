/*
 * Restores the system clock after it has been lost and keeps a record for the next recovery.
 * checkAndRecover treats a clock earlier than MIN_TIME plus ONE_YEAR_MILL as unset, takes the
 * newer of two tracking files as the last known time, and sets the clock from that. It then
 * starts, once per process, a thread that writes the current time to the two files in turn every
 * minute.
 */
package com.zalvetia.vcammini.system;

import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class TimeRecoever {
    private static final String TRACKING_1 = "0";
    private static final String TRACKING_2 = "1";
    private static final long ONE_YEAR_MILL = 1000L * 60 * 60 * 24 * 365;
    private static final long MIN_TIME = 943920000000L;
    static Thread trackingThread = null;

    public static synchronized void checkAndRecover() {
        if (System.currentTimeMillis() < MIN_TIME + ONE_YEAR_MILL) {
            // system time is not set to right year
            Utils.e("RTC lose time, try to recover, current time: " + System.currentTimeMillis());
            try {
                File timeTracker1 = MachineState.getInstance().getPlatformDepts().getTimeTrackingFile(TRACKING_1);
                File timeTracker2 = MachineState.getInstance().getPlatformDepts().getTimeTrackingFile(TRACKING_2);
                if (timeTracker1 != null
                        && timeTracker2 != null) {
                    String lastShutDownTimeStr1 = FileUtils.readFileToString(timeTracker1);
                    String lastShutDownTimeStr2 = FileUtils.readFileToString(timeTracker2);

                    // Blank or unparseable content counts as 0, so one damaged file does not stop
                    // recovery from the other.
                    long lastShutDownTime1 = 0, lastShutDownTime2 = 0;
                    try {
                        if (!StringUtils.isBlank(lastShutDownTimeStr1))
                            lastShutDownTime1 = Long.parseLong(lastShutDownTimeStr1);
                    } catch (Exception e) {
                    }
                    try {
                        if (!StringUtils.isBlank(lastShutDownTimeStr2))
                            lastShutDownTime2 = Long.parseLong(lastShutDownTimeStr2);
                    } catch (Exception e) {
                    }

                    long lastShutDownTime = lastShutDownTime1 > lastShutDownTime2 ? lastShutDownTime1 : lastShutDownTime2;
                    // Adds the time elapsed since the clock restarted, taking MIN_TIME as the
                    // restart point, plus 30 seconds. Example: newest record T and current time
                    // MIN_TIME + 5000 give T + 5000 + 30000 = T + 35000.
                    long recoveryTime = lastShutDownTime - MIN_TIME
                            + System.currentTimeMillis()
                            + (10 * 3 * 1000);  // 30 seconds here
                    if (lastShutDownTime > 0) {
                        Date caculatedDate = new Date(recoveryTime);
                        MachineState.getInstance().setTime(caculatedDate);
                    }
                }
            } catch (Exception e) {
                Utils.e(e);
            }
        }

        // Because the method is synchronized, only one tracking thread is started. The field is
        // never cleared, so a thread that has stopped is not started again.
        if (trackingThread == null) {
            trackingThread = new Thread(new TimeTracking());
            trackingThread.start();
        }
    }

    static class TimeTracking implements Runnable {
        private boolean surfixCache = false;

        @Override
        public void run() {
            File timeTracker1 = MachineState.getInstance().getPlatformDepts().getTimeTrackingFile(TRACKING_1);
            File timeTracker2 = MachineState.getInstance().getPlatformDepts().getTimeTrackingFile(TRACKING_2);
            if (timeTracker1 != null && timeTracker2 != null) {
                try {
                    while (true) {
                        // surfixCache starts false, so timeTracker2 is written first. Because the
                        // files alternate, a write cut short still leaves the other file holding a
                        // time about one minute older at most.
                        File timeTracker = surfixCache ? timeTracker1 : timeTracker2;
                        FileUtils.writeStringToFile(timeTracker, String.valueOf(System.currentTimeMillis()));
                        surfixCache = !surfixCache;
                        Thread.sleep(1000 * 60);
                    }
                } catch (Exception e) {
                    // Any exception, including an interruption during sleep, ends the loop and the
                    // thread.
                    Utils.e(e);
                }
            }

        }
    }

}
