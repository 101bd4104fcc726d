package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.activity.setup.FeatureActivity;
import com.zalvetia.vcammini.activity.setup.SystemActivity;
import com.zalvetia.vcammini.activity.setup.region.RegionActivity;
import com.zalvetia.vcammini.system.MCUConnector;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.PlatformDepts;
import com.zalvetia.vcammini.system.USBDriver;
import com.zalvetia.vcammini.system.PhoneControlTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The setting screens opened from the record screen (Setup F5, then F1 Region, F3 Feature, F4 System),
 * driven with the device's keys; what they store is seen where the app uses it: the MCU, the record
 * screen, the phone. Each test puts the stored settings back as it found them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.HostUsbManager.class, Device.HostInput.class})
public class SetupScreensTest {

    @Rule
    public Device device = new Device();

    private final MachineState machine = MachineState.getInstance();
    private RecordActivity record;
    private Map<String, ?> settings;
    private boolean mcuAttached;
    private MCUConnector mcuConnector;
    private int mcuVersion;
    private final ByteArrayOutputStream mcuSeen = new ByteArrayOutputStream();

    @Before
    public void launch() {
        record = Device.launch();
        settings = Device.settings();
        Device.HostInput.delivered.clear();
    }

    @After
    public void restore() throws Exception {
        Device.restoreSettings(settings);
        // MachineState keeps these read from the settings
        ReflectionHelpers.setField(machine, "dateFormat", null);
        ReflectionHelpers.setField(machine, "timeFormat", null);
        ReflectionHelpers.setField(machine, "mSondeListDirty", true);
        Device.HostInput.front = () -> null;
        if (mcuAttached) detachMcu();
    }

    @Test
    public void systemShowsTheVersionTheMcuReports() throws Exception {
        attachMcu();
        SystemActivity system = openSetup(KeyEvent.KEYCODE_F4, SystemActivity.class);
        TextView mcu = system.findViewById(R.id.act_system_mcu);
        assertEquals(View.VISIBLE, mcu.getVisibility());
        assertEquals("MCU : 11", mcu.getText().toString());
    }

    @Test
    public void systemUpdatesFromTheUsbDriveOnlyWithTheRightMd5() throws Exception {
        device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
        File mxip = new File("/mnt/usb_storage", "mxtest.mxip");
        // The update folder (/mnt/internal_sd/updates on the device) lies in a temp folder here.
        PlatformDepts real = MachineState.getPlatformDepts();
        File updates = device.newFolder("updates");
        ReflectionHelpers.setStaticField(MachineState.class, "platformDeptsInstance",
                Proxy.newProxyInstance(PlatformDepts.class.getClassLoader(), new Class<?>[]{PlatformDepts.class},
                        (p, m, a) -> m.getName().equals("getUpgradeFileFolder") ? updates.getPath() : m.invoke(real, a)));
        List<String> progress = new CopyOnWriteArrayList<>();
        Observer observer = (o, flag) -> {
            if (Integer.valueOf(20).equals(flag))
                progress.add(machine.getUpdateProgress() + " " + machine.getUpdateStatus());
        };
        machine.addObserver(observer);
        try {
            byte[] update = "the system image".getBytes(StandardCharsets.UTF_8);
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(update));
            Device.key(record, KeyEvent.KEYCODE_F5); // Setup
            for (String sum : new String[]{"0123456789abcdef0123456789abcdef", md5}) {
                writeMxip(mxip, update, sum);
                Device.key(record, KeyEvent.KEYCODE_F4); // System (the record screen's menu stays on Setup)
                SystemActivity system = Device.open(record, SystemActivity.class);
                Device.HostInput.front = () -> system;
                // A new screen re-reads /proc/mounts (MachineState.init), which has no stick here: the
                // stick is marked mounted again and the USB mount flag posted, as MachineState.mount does.
                device.mount(USBDriver.getInstance(), "/mnt/usb_storage");
                machine.broadcastNotification(54);
                ListView files = system.findViewById(R.id.act_system_update_files);
                Device.waitFor(() -> files.getAdapter().getCount() == 1);
                Device.key(system, KeyEvent.KEYCODE_F1); // arrow down
                Device.waitFor(() -> Device.HostInput.delivered.size() == 2);
                assertEquals(0, files.getSelectedItemPosition());
                progress.clear();
                Device.key(system, KeyEvent.KEYCODE_F3); // Update
                if (!sum.equals(md5)) {
                    String failed = record.getString(R.string.sentence_update_error_updatezip_move_failed);
                    View bar = record.findViewById(R.id.progressBar);
                    Device.waitFor(() -> progress.contains("-1 " + failed) && bar.getVisibility() == View.GONE);
                    assertTrue(new File(updates, "update.zip").isFile());
                    Device.HostInput.delivered.clear();
                }
            }
            // unpacked, then the system update (md5 checked), then done
            String updating = record.getString(R.string.sentence_updating_system);
            Device.waitFor(() -> progress.stream().anyMatch(s -> s.endsWith(updating)));
            TextView status = record.findViewById(R.id.progressStatus);
            Device.waitFor(() -> status.getText().toString().equals("100% Update done"));
            assertEquals(View.VISIBLE, record.findViewById(R.id.progressBar).getVisibility());
            // the thread then resets the MCU and asks for the recovery reboot, which fails here
            Device.waitFor(() -> logged("su failed for reboot recovery"));
        } finally {
            machine.deleteObserver(observer);
            ReflectionHelpers.setStaticField(MachineState.class, "platformDeptsInstance", real);
            // The device reboots after an update; here the progress goes back to none, or every key stays blocked.
            ReflectionHelpers.setField(machine, "updateProgress", -1);
            ReflectionHelpers.setField(machine, "updateStatus", "");
            mxip.delete();
        }
    }

    @Test
    public void systemResetClearsTheSettingsButKeepsTheLanguage() {
        machine.setLanguage("de");
        machine.set640Enabled(true);
        SystemActivity system = openSetup(KeyEvent.KEYCODE_F4, SystemActivity.class);
        Device.key(system, KeyEvent.KEYCODE_F4); // Reset
        Device.key(system, KeyEvent.KEYCODE_F1); // select: confirm
        assertFalse(machine.is640Enabled());
        assertEquals("de", machine.getLanguage());
        TextView message = system.findViewById(R.id.info_popup_message);
        assertEquals(system.getString(R.string.sentence_reset_done), message.getText().toString());
        // The restart that follows ("am start -S") finds no such command here: the exception is
        // printed and ignored.
    }

    @Test
    public void featureSwitchesOn640HzWhichTheSondeKeySendsToTheMcu() throws Exception {
        assertFalse(machine.sondeEnabled());
        machine.set512Enabled(false);
        machine.set640Enabled(false);
        attachMcu();
        FeatureActivity feature = openSetup(KeyEvent.KEYCODE_F3, FeatureActivity.class);
        Device.key(feature, KeyEvent.KEYCODE_F2); // 640 Hz
        assertTrue(machine.is640Enabled());
        Device.key(feature, KeyEvent.KEYCODE_BREAK);
        assertTrue(feature.isFinishing());
        try {
            Device.key(record, KeyEvent.KEYCODE_F10); // sonde
            mcuWrites(new byte[]{0x05, 0x79});
        } finally {
            Device.key(record, KeyEvent.KEYCODE_F10); // off again
            mcuWrites(new byte[]{0x06, 0x7b});
            assertFalse(machine.sondeEnabled());
        }
    }

    @Test
    public void regionStoresLanguageUnitAndDateFormatAndThePhoneGetsTheUnit() throws Exception {
        machine.saveRegion("en", "yyyy-MM-dd", "HH:mm:ss", true);
        RegionActivity region = openSetup(KeyEvent.KEYCODE_F1, RegionActivity.class);
        // F1 left, F2 right, F3 down, F4 up, F5 confirm
        for (int key : new int[]{KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3,
                KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F5}) {
            Device.key(region, key);
        }
        assertEquals("ar", machine.getLanguage());
        assertFalse(machine.isMeter());
        assertEquals("dd-MM-yyyy", machine.getDateFormat());
        assertEquals("HH:mm:ss", machine.getTimeFormat());
        // the locale is set in the background, then the message goes; the clock, whose panel was
        // not touched, is left as it runs
        View message = region.findViewById(R.id.info_popup_window);
        Device.waitFor(() -> message.getVisibility() == View.GONE);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("date -s")));
        PhoneControlTest.Phone phone = PhoneControlTest.Phone.connect();
        phone.send("{\"Unit\":\"Get\"}");
        assertEquals("Feet", phone.await(m -> m.has("Unit")).getString("Unit"));
        phone.close();
    }

    /** Opens a setting screen from the record screen: Setup, then its key. */
    private <T extends Activity> T openSetup(int key, Class<T> cls) {
        Device.key(record, KeyEvent.KEYCODE_F5);
        Device.key(record, key);
        return Device.open(record, cls);
    }

    /** The MCU plugged in; it answers the app's version query with 11 (the CH32 MCU's version). */
    private void attachMcu() throws Exception {
        mcuConnector = ReflectionHelpers.getField(machine, "mcuConnector");
        mcuVersion = machine.getMcuVersion();
        Device.mcuOutput();
        Device.attachMcu(RuntimeEnvironment.getApplication());
        mcuAttached = true;
        mcuWrites(new byte[]{(byte) 0x9E});
        shadowOf(Device.HostUsbManager.opened).writeIncomingData(new byte[]{(byte) 0x9E, 11});
        Device.waitFor(() -> machine.getMcuVersion() == 11);
    }

    /** Unplugged after the app's version check (3 s after the attach); the connection closed. */
    private void detachMcu() throws Exception {
        Device.waitFor(() -> logged("The MCU version has been set to 11"));
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(d);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        }
        Device.idle();
        ((MCUConnector) ReflectionHelpers.getField(machine, "mcuConnector")).close();
        ReflectionHelpers.setField(machine, "mcuConnector", mcuConnector);
        ReflectionHelpers.setField(machine, "mMcuVersion", mcuVersion);
    }

    /** Waits until the app has written these bytes to the MCU. */
    private void mcuWrites(byte[] bytes) throws Exception {
        HexFormat format = HexFormat.ofDelimiter(" ");
        String hex = format.formatHex(bytes);
        Device.waitFor(() -> {
            mcuSeen.writeBytes(Device.mcuOutput());
            return format.formatHex(mcuSeen.toByteArray()).contains(hex);
        });
        mcuSeen.reset();
    }

    /** An update file: the system update (update.zip) with its md5 as md5.info gives it. */
    private static void writeMxip(File mxip, byte[] update, String md5) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mxip))) {
            String[][] entries = {{"meta.info", "version:1.0\nupdate2:update.zip:system\n"},
                    {"md5.info", "update:" + md5 + "\n"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("update.zip"));
            zip.write(update);
        }
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(message));
    }
}
