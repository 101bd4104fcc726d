package com.zalvetia.vcammini.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalvetia.vcammini.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The clock recovery as the app starts it: the launcher activity initialises MachineState, which
 * runs TimeRecoever once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockRecoveryTest {

    @Rule
    public Device device = new Device();

    @Test
    public void startRunsTheRecoveryOnceAndItsTrackerFindsNoDeviceStorageHere() throws Exception {
        // The tracking files live in the board's internal storage; this test runs only where that
        // folder is absent, so that nothing is written outside the temp folders.
        File internal = MachineState.getPlatformDepts().getInternalStorage();
        assertFalse(internal.exists());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        ActivityController<Activity> started = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        try {
            Thread tracker = TimeRecoever.trackingThread;
            assertNotNull(tracker);
            // Without the internal storage neither tracking file can be created, so the tracker
            // ends at once, having written nothing.
            tracker.join(5000);
            assertFalse(tracker.isAlive());
            assertFalse(internal.exists());

            // A later initialisation (every activity's onCreate) starts no second tracker.
            MachineState.getInstance().init(app);
            assertSame(tracker, TimeRecoever.trackingThread);
        } finally {
            started.pause().stop().destroy();
        }
    }
}
