package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.browsing.BrowseActivity;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.setup.StorageActivity;
import com.zalvetia.vcammini.domian.MediaFile;
import com.zalvetia.vcammini.domian.MyLong;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.view.menu.ViewMenu;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * The files on the drives as a user handles them: Browse (Files, then USB, from the record screen)
 * deletes and copies the selected files, and the Storage screen (Setup, then Storage) shows the
 * drives' space and formats only a mounted drive. Soft keys F1..F5 press the menu buttons 0..4.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndStorageTest {

    @Rule
    public Device device = new Device();

    @Test
    public void browseDeletesOnlyTheSelectedFilesAfterYes() throws Exception {
        RecordActivity record = Device.launch();
        File usb = device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        // pictures, listed newest first: a, b, c
        File a = picture(usb, "a.jpg", 0), b = picture(usb, "b.jpg", 10), c = picture(usb, "c.jpg", 20);
        BrowseActivity browse = browseUsb(record, 3);
        ListView list = browse.findViewById(R.id.file_list);

        Device.key(browse, KeyEvent.KEYCODE_F3); // Select a
        Device.key(browse, KeyEvent.KEYCODE_F1); // down
        Device.key(browse, KeyEvent.KEYCODE_F3); // Select b
        Device.key(browse, KeyEvent.KEYCODE_F5); // Delete: the question
        assertEquals(3, level(browse));
        assertEquals(browse.getString(R.string.sentence_are_you_sure_to_delete), message(browse));
        Device.key(browse, KeyEvent.KEYCODE_F2); // No: all kept, nothing selected
        assertEquals(0, level(browse));
        assertTrue(a.exists() && b.exists() && c.exists());
        for (int i = 0; i < 3; i++) assertFalse(((MediaFile) list.getItemAtPosition(i)).isSelected());

        Device.key(browse, KeyEvent.KEYCODE_F4); // Select all
        Device.key(browse, KeyEvent.KEYCODE_F3); // b (under the cursor) unselected again
        Device.key(browse, KeyEvent.KEYCODE_F5); // Delete
        Device.key(browse, KeyEvent.KEYCODE_F1); // Yes
        // the list is read again from the drive: b is left
        Device.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        assertEquals(b, ((MediaFile) list.getItemAtPosition(0)).getFile());
        assertEquals(0, level(browse));
    }

    @Test
    public void browseCopiesToTheOtherDriveAskingBeforeOverwriting() throws Exception {
        RecordActivity record = Device.launch();
        File usb = device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        File sd = device.mount(SDDriver.getInstance(), "/mnt/external_sd");
        byte[] bytes = "new clip".getBytes();
        FileUtils.writeByteArrayToFile(picture(usb, "clip.jpg", 0), bytes);
        picture(usb, "note.jpg", 10);
        File onSd = picture(sd, "clip.jpg", 0);
        BrowseActivity browse = browseUsb(record, 2);
        // (each screen's MachineState.init reads /proc/mounts, where the host lists no drive, and
        // unmarks the drives; on the device they stay listed)
        device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        device.mount(SDDriver.getInstance(), "/mnt/external_sd");
        // Browse reads the other drive's names after its own list, on the same serial executor
        CountDownLatch otherDriveRead = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(otherDriveRead::countDown);
        Device.waitFor(() -> otherDriveRead.getCount() == 0);

        // No: the copy takes the next free name, the file on SD stays
        copyFirstToSd(browse);
        Device.key(browse, KeyEvent.KEYCODE_F2);
        Device.waitFor(() -> !browse.isMenuDisabled());
        assertArrayEquals(new byte[16], FileUtils.readFileToByteArray(onSd));
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(new File(sd, "clip (1).jpg")));
        assertFalse(new File(sd, "note.jpg").exists());

        // Yes: the file on SD is overwritten
        copyFirstToSd(browse);
        Device.key(browse, KeyEvent.KEYCODE_F1);
        Device.waitFor(() -> !browse.isMenuDisabled());
        assertArrayEquals(bytes, FileUtils.readFileToByteArray(onSd));
        assertEquals(2, sd.list().length);

        // A copy that fails (the file has left the stick) is reported as such, not as done
        new File(usb, "clip.jpg").delete();
        copyFirstToSd(browse);
        Device.key(browse, KeyEvent.KEYCODE_F1);
        Device.waitFor(() -> !browse.isMenuDisabled());
        assertEquals(browse.getString(R.string.write_file_error), message(browse));
    }

    @Test
    public void storageShowsUsedAndFreeSpaceAndRefusesToFormatAnAbsentDrive() {
        RecordActivity record = Device.launch();
        device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        Device.key(record, KeyEvent.KEYCODE_F5); // Setup
        Device.key(record, KeyEvent.KEYCODE_F2); // Storage
        StorageActivity storage = Device.open(record, StorageActivity.class);
        // marked mounted again (see the copy test), then the screen gets the flag MachineState sends
        // on a USB mount (to the screen alone: Logger would open a log file on the drive and keep it)
        device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        storage.update(MachineState.getInstance(), 54);

        // USB: used, then free, of the drive's root; the SD card is absent
        File root = new File("/mnt/usb_storage");
        long free = root.getFreeSpace();
        assertEquals(new MyLong(root.getTotalSpace() - free).humanReadableByteCount(false),
                text(storage, R.id.usb_available_space));
        assertEquals(new MyLong(free).humanReadableByteCount(false), text(storage, R.id.usb_total_space));
        assertEquals(storage.getString(R.string.not_present), text(storage, R.id.sdcard_available_space));
        assertEquals(storage.getString(R.string.not_present), text(storage, R.id.sdcard_total_space));

        // the SD bar has the focus: Format warns and asks nothing, no format starts
        assertTrue(storage.findViewById(R.id.sdcard_bar).isFocused());
        Device.key(storage, KeyEvent.KEYCODE_F3); // Format
        assertEquals(storage.getString(R.string.sentence_no_sdcard_warning), message(storage));
        assertEquals(0, level(storage));
        assertFalse(storage.isMenuDisabled() || storage.loadingWinShown());
    }

    /** A picture (16 bytes) on the drive, minutesOld minutes old. */
    private static File picture(File folder, String name, int minutesOld) throws IOException {
        File f = new File(folder, name);
        FileUtils.writeByteArrayToFile(f, new byte[16]);
        f.setLastModified(System.currentTimeMillis() - minutesOld * 60_000L);
        return f;
    }

    /** Files, then USB, from the record screen; waits for the list of files. */
    private static BrowseActivity browseUsb(RecordActivity record, int files) throws InterruptedException {
        Device.key(record, KeyEvent.KEYCODE_F1); // Files
        Device.key(record, KeyEvent.KEYCODE_F2); // USB
        BrowseActivity browse = Device.open(record, BrowseActivity.class);
        ListView list = browse.findViewById(R.id.file_list);
        Device.waitFor(() -> list.getAdapter().getCount() == files && !browse.loadingWinShown());
        return browse;
    }

    /** Select the first file, Copy, SD card: its name is on SD, so the overwrite question. */
    private static void copyFirstToSd(BrowseActivity browse) {
        Device.key(browse, KeyEvent.KEYCODE_F3); // Select
        Device.key(browse, KeyEvent.KEYCODE_F4); // Copy
        Device.key(browse, KeyEvent.KEYCODE_F1); // SD card
        assertEquals(4, level(browse));
        assertEquals(browse.getString(R.string.sentence_would_you_like_to_overwrite), message(browse));
    }

    private static int level(Activity activity) {
        return ((ViewMenu) activity.findViewById(R.id.view_menu)).getActiveLevel();
    }

    private static String message(Activity activity) {
        return text(activity, R.id.info_popup_message);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
