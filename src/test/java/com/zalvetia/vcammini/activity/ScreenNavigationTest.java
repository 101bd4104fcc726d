package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.browsing.BrowseActivity;
import com.zalvetia.vcammini.activity.play.PlayActivity;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.setup.FeatureActivity;
import com.zalvetia.vcammini.activity.setup.StorageActivity;
import com.zalvetia.vcammini.activity.setup.SystemActivity;
import com.zalvetia.vcammini.activity.setup.WifiSetupActivity;
import com.zalvetia.vcammini.activity.setup.region.RegionActivity;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.StorageDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.view.menu.ViewMenu;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each screen opened from the record screen as a user opens it, with the soft keys F1..F5 under the
 * menu, and built from the intent the app started; each shows its first menu level.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenNavigationTest {

    /** Folders this test created under the device's mount points, removed when it ends. */
    private final List<File> created = new ArrayList<>();

    @After
    public void unmount() throws Exception {
        USBDriver.getInstance().setMounted(false);
        SDDriver.getInstance().setMounted(false);
        for (File f : created) FileUtils.deleteDirectory(f);
    }

    @Test
    public void filesUsbOpensBrowseWhosePlayOpensThePicture() throws Exception {
        RecordActivity record = launch();
        File folder = mount(USBDriver.getInstance(), "/mnt/usb_storage");
        // A picture: Browse plays only files whose preview passed, and a video's preview needs the
        // SurfaceView's surface, which Robolectric's SurfaceView never has; a picture always passes.
        FileUtils.writeByteArrayToFile(new File(folder, "pipe.jpg"), new byte[16]);

        press(record, KeyEvent.KEYCODE_F1); // Files
        press(record, KeyEvent.KEYCODE_F2); // USB
        BrowseActivity browse = open(record, BrowseActivity.class, 0);
        assertEquals("/mnt/usb_storage/vCamMX",
                browse.getIntent().getStringExtra(BrowseActivity.INTENT_EXTRA_1_KEY));

        // the list fills in the background and selects its first row
        ListView list = browse.findViewById(R.id.file_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        press(browse, KeyEvent.KEYCODE_F5); // Play
        waitFor(() -> shadowOf(browse).peekNextStartedActivity() != null);
        // a picture shows the menu level PlayActivity keeps for pictures
        PlayActivity play = open(browse, PlayActivity.class, 1);
        assertEquals(0, play.getIntent().getIntExtra("playactivity_filepath", -1));
    }

    @Test
    public void filesSdOpensBrowseOnTheCard() throws Exception {
        RecordActivity record = launch();
        mount(SDDriver.getInstance(), "/mnt/external_sd");

        press(record, KeyEvent.KEYCODE_F1); // Files
        press(record, KeyEvent.KEYCODE_F1); // SD card
        BrowseActivity browse = open(record, BrowseActivity.class, 0);
        assertEquals("/mnt/external_sd/vCamMX",
                browse.getIntent().getStringExtra(BrowseActivity.INTENT_EXTRA_1_KEY));
    }

    @Test
    public void setupOpensEachSettingScreen() {
        RecordActivity record = launch();
        press(record, KeyEvent.KEYCODE_F5); // Setup
        List<Class<? extends Activity>> screens = List.of(RegionActivity.class, StorageActivity.class,
                FeatureActivity.class, SystemActivity.class, WifiSetupActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            press(record, KeyEvent.KEYCODE_F1 + i);
            open(record, screens.get(i), 0);
        }
    }

    private static RecordActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(RecordActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** The drive's own folders, and the driver marked mounted as the mount broadcast leaves it. */
    private File mount(StorageDriver driver, String root) {
        File rootDir = new File(root);
        File folder = new File(rootDir, "vCamMX");
        if (!rootDir.exists()) created.add(rootDir);
        else if (!folder.exists()) created.add(folder);
        folder.mkdirs();
        driver.setMounted(true);
        return folder;
    }

    /** A soft key as the input system delivers it to the screen's window. */
    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the app started from its intent; it shows its first menu level. */
    private static <T extends Activity> T open(Activity from, Class<T> expected, int level) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, started).setup().get();
        assertEquals(level, ((ViewMenu) activity.findViewById(R.id.view_menu)).getActiveLevel());
        return activity;
    }

    /** Background work posts back to the main looper: idle it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
