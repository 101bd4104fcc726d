/*
 * Starts real app screens and the subscribe service under Robolectric, while the Device rule keeps
 * the SN file in a temporary folder. The checks cover what each part hands on: the service the
 * record screen starts and the HTTP server that service opens, the hotspot name stored as the SN,
 * and an Update key press when no file is chosen.
 */
package com.zalvetia.vcammini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.setup.SystemActivity;
import com.zalvetia.vcammini.activity.setup.WifiSetupActivity;
import com.zalvetia.vcammini.service.SubscribeService;
import com.zalvetia.vcammini.system.MachineState;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Parts of the app that its own screens start or hand on. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Rule
    public Device device = new Device();

    @Test
    public void recordActivityStartsTheSubscribeServiceWithItsOsdServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built from the launcher intent, as the system starts the app.
        Robolectric.buildActivity(RecordActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // This is the intent the activity passed to startService; the service below is built from
        // it, so it gets the same extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SubscribeService.class.getName(), started.getComponent().getClassName());

        ServiceController<SubscribeService> service =
                Robolectric.buildService(SubscribeService.class, started).create().startCommand(0, 1);
        try {
            // The running service is expected to answer on local port 5000. The finally block
            // destroys it even when an assertion fails.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5000/osd.json").openConnection();
            assertEquals(200, c.getResponseCode());
            String body = IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("{"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void hotspotNameEditIsStoredAsTheSn() throws Exception {
        File sn = new File(device.getRoot(), "sn");
        FileUtils.write(sn, "old", StandardCharsets.UTF_8);
        // Calling keepSnIn again clears the cached SN, so the screen shows the "old" just written.
        Device.keepSnIn(sn);

        WifiSetupActivity activity = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.act_wifisetup_ssid_field);
        assertEquals("old", field.getText().toString());
        field.setText("new name");
        // The DONE action stores the name; the assertions show the space turned into a hyphen.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits up to 2 s (200 tries of 10 ms) for the new SN. The file is read after the loop
        // either way, so a timeout surfaces as a failed assertion.
        for (int i = 0; i < 200 && !"new-name".equals(MachineState.getInstance().getSN()); i++) Thread.sleep(10);
        assertEquals("new-name", FileUtils.readFileToString(sn, StandardCharsets.UTF_8));
    }

    @Test
    public void updateWithNoFileSelectedIsIgnored() {
        SystemActivity activity = Robolectric.buildActivity(SystemActivity.class).setup().get();
        // F3 is the third soft button, Update; the list is empty, so nothing is selected
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3));
        // The screen is not finishing, so the key press did not close it.
        assertTrue(!activity.isFinishing());
    }
}
