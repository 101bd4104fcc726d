package com.zalvetia.vcammini.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What the app keeps and serves on a mounted USB stick while the record screen runs. */
@RunWith(RobolectricTestRunner.class)
public class UsbDriveTest {

    @Rule
    public Device device = new Device();

    private final MachineState machine = MachineState.getInstance();

    @Test
    public void thumbnailServerAnswersAJpegWithASmallJpegAndAMissingFileWith404() throws Exception {
        Device.launch();
        File folder = device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        // The 640x480 source keeps its 4:3 shape in the 240x180 thumbnail asserted below, each
        // side scaled by 0.375.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "pipe.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The file name at the end of the path is the one just written to the mounted folder.
        HttpURLConnection c = get("http://127.0.0.1:8081/thumbnail/vCamMX/pipe.jpg");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        byte[] thumbnail = IOUtils.toByteArray(c.getInputStream());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the body is a JPEG and not only labelled
        // as one.
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
        Bitmap small = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        assertEquals(240, small.getWidth());
        assertEquals(180, small.getHeight());

        // A name with no file behind it gets 404. get() returns any response code and retries only
        // refused connections.
        assertEquals(404, get("http://127.0.0.1:8081/thumbnail/vCamMX/gone.jpg").getResponseCode());
    }

    @Test
    public void mountedStickGetsTheDailyLogWithTheLoggedLines() throws Exception {
        RecordActivity record = Device.launch();
        device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        // what MachineState.mount announces once the stick's mount is read
        machine.notifyTrack(54);
        try {
            Device.key(record, KeyEvent.KEYCODE_F1); // Files, logged as a menu press
            // This error line and the menu press above must both land in the same dated file.
            Logger.INSTANCE.logE(Logger.Code.MCU_USB_ERROR, "test line", null);
            // The name is today's date as yyyy-MM-dd, formatted with Locale.US so the digits do
            // not follow the default locale.
            File log = new File("/mnt/usb_storage/syslogs",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt");
            String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            // Passing the text as the assert message prints the whole log on failure. The menu
            // press is logged with the Files label from resources.
            assertTrue(text, text.contains(" MENU_RECORD_SCREEN " + record.getString(R.string.files)));
            assertTrue(text, text.contains(" MCU_USB_ERROR test line"));
        } finally {
            // The finally block unmounts, because the MachineState singleton is shared with later
            // tests and would otherwise keep the stick marked mounted.
            USBDriver.getInstance().setMounted(false);
            machine.notifyTrack(54); // the log is closed as on an unmount
        }
    }

    /** The server binds in the background once the record screen runs. */
    private static HttpURLConnection get(String url) throws Exception {
        // At most 101 attempts 100 ms apart, about 10 s, after which the last ConnectException is
        // thrown.
        for (int i = 0; ; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // getResponseCode opens the connection, so a refused connection shows up here;
                // other IO errors are not retried.
                c.getResponseCode();
                return c;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }
}
