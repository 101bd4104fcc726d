package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.browsing.BrowseActivity;
import com.zalvetia.vcammini.activity.play.PlayActivity;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.setup.FeatureActivity;
import com.zalvetia.vcammini.activity.setup.StorageActivity;
import com.zalvetia.vcammini.activity.setup.SystemActivity;
import com.zalvetia.vcammini.activity.setup.WifiSetupActivity;
import com.zalvetia.vcammini.activity.setup.region.RegionActivity;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.view.menu.ViewMenu;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * Each screen opened from the record screen as a user opens it, with the soft keys F1..F5 under the
 * menu, and built from the intent the app started; each shows its first menu level.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenNavigationTest {

    @Rule
    public Device device = new Device();

    @Test
    public void filesUsbOpensBrowseWhosePlayOpensThePicture() throws Exception {
        RecordActivity record = Device.launch();
        File folder = device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        // A picture: Browse plays only files whose preview passed, and a video's preview needs the
        // SurfaceView's surface, which Robolectric's SurfaceView never has; a picture always passes.
        FileUtils.writeByteArrayToFile(new File(folder, "pipe.jpg"), new byte[16]);

        Device.key(record, KeyEvent.KEYCODE_F1); // Files
        Device.key(record, KeyEvent.KEYCODE_F2); // USB
        BrowseActivity browse = open(record, BrowseActivity.class, 0);
        assertEquals("/mnt/usb_storage/vCamMX",
                browse.getIntent().getStringExtra(BrowseActivity.STORAGE_PATH_KEY));

        // the list fills in the background and selects its first row
        ListView list = browse.findViewById(R.id.file_list);
        Device.waitFor(() -> list.getAdapter().getCount() == 1);
        Device.key(browse, KeyEvent.KEYCODE_F5); // Play
        Device.waitFor(() -> shadowOf(browse).peekNextStartedActivity() != null);
        // a picture shows the menu level PlayActivity keeps for pictures
        Intent started = shadowOf(browse).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, started).setup();
        assertEquals(1, ((ViewMenu) play.get().findViewById(R.id.view_menu)).getActiveLevel());
        assertEquals(0, started.getIntExtra(PlayActivity.PLAY_INDEX_KEY, -1));

        // BREAK leaves Play before its player got a surface (here none ever comes): it stops cleanly
        Device.key(play.get(), KeyEvent.KEYCODE_BREAK);
        assertTrue(play.get().isFinishing());
        play.pause().stop().destroy();
    }

    @Test
    public void setupOpensEachSettingScreen() {
        RecordActivity record = Device.launch();
        Device.key(record, KeyEvent.KEYCODE_F5); // Setup
        List<Class<? extends Activity>> screens = List.of(RegionActivity.class, StorageActivity.class,
                FeatureActivity.class, SystemActivity.class, WifiSetupActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            Device.key(record, KeyEvent.KEYCODE_F1 + i);
            open(record, screens.get(i), 0);
        }
    }

    /** Builds the activity the app started from its intent; it shows its first menu level. */
    private static <T extends Activity> T open(Activity from, Class<T> expected, int level) {
        T activity = Device.open(from, expected);
        assertEquals(level, ((ViewMenu) activity.findViewById(R.id.view_menu)).getActiveLevel());
        return activity;
    }
}
