package com.zalvetia.vcammini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.system.MCUConnector;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.StorageDriver;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The host's part that the tests and the start run share, to drive the app as the device does: keys
 * delivered to a screen's window, the MCU attached as a USB device, the launcher activity, the screens the
 * app starts. As a rule, it keeps what a test would write on the device outside the build folder in a
 * temporary folder (the SN file, /data/sn on the device), and removes the drive folders it created.
 */
public class Device extends TemporaryFolder {

    private final List<File> created = new ArrayList<>();
    private final List<StorageDriver> mounted = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        super.before();
        keepSnIn(newFile("sn"));
    }

    @Override
    protected void after() {
        for (StorageDriver driver : mounted) driver.setMounted(false);
        for (File f : created) FileUtils.deleteQuietly(f);
        super.after();
    }

    /** MachineState keeps the SN in this file instead of /data/sn. */
    public static void keepSnIn(File sn) {
        ReflectionHelpers.setStaticField(MachineState.class, "mSnFile", sn);
        ReflectionHelpers.setStaticField(MachineState.class, "mSnCache", null);
    }

    /** The drive's own folders (root/vCamMX), and the driver marked mounted as the mount broadcast leaves it. */
    public File mount(StorageDriver driver, String root) {
        File rootDir = new File(root);
        File folder = new File(rootDir, "vCamMX");
        if (!rootDir.exists()) created.add(rootDir);
        else if (!folder.exists()) created.add(folder);
        folder.mkdirs();
        driver.setMounted(true);
        mounted.add(driver);
        return folder;
    }

    /** The record screen as Android starts the app: built from the launcher intent. */
    public static RecordActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(RecordActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Builds the activity the app started from its intent. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** As on the device, a key press takes the window out of touch mode before it is delivered. */
    public static void deliver(View decor, KeyEvent event) {
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "ensureTouchMode",
                ClassParameter.from(boolean.class, false));
        decor.dispatchKeyEvent(event);
    }

    /** A key pressed (down and up) on the screen's window; the main looper then idles. */
    public static void key(Activity activity, int code) {
        View decor = activity.getWindow().getDecorView();
        deliver(decor, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        deliver(decor, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for what other threads and the main looper (idled meanwhile) bring about, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The input system: key events the app injects (Instrumentation, the MCU's keys) reach the window in front. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class HostInput extends ShadowInputManagerGlobal {
        public static volatile Supplier<Activity> front = () -> null;
        public static final List<KeyEvent> delivered = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
            if (event instanceof KeyEvent) new Handler(Looper.getMainLooper()).post(() -> {
                Activity activity = front.get();
                if (activity == null) return;
                deliver(activity.getWindow().getDecorView(), (KeyEvent) event);
                delivered.add((KeyEvent) event);
            });
            return true;
        }
    }

    /** The settings MachineState keeps (in the first application's preferences, for the whole run). */
    public static Map<String, ?> settings() {
        return new HashMap<>(preferences().getAll());
    }

    /** Puts back the settings that {@link #settings()} returned. */
    @SuppressWarnings("unchecked")
    public static void restoreSettings(Map<String, ?> settings) {
        SharedPreferences.Editor editor = preferences().edit().clear();
        settings.forEach((k, v) -> {
            if (v instanceof Integer) editor.putInt(k, (Integer) v);
            else if (v instanceof Boolean) editor.putBoolean(k, (Boolean) v);
            else if (v instanceof Float) editor.putFloat(k, (Float) v);
            else if (v instanceof Long) editor.putLong(k, (Long) v);
            else if (v instanceof String) editor.putString(k, (String) v);
            else editor.putStringSet(k, (Set<String>) v);
        });
        editor.commit();
    }

    private static SharedPreferences preferences() {
        return ReflectionHelpers.getField(
                ReflectionHelpers.getField(MachineState.getInstance(), "mUserSetting"), "mPreferences");
    }

    /** Keeps the connection the app opens, so that the MCU's bytes can reach it and its writes be read. */
    @Implements(UsbManager.class)
    public static class HostUsbManager extends ShadowUsbManager {
        public static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }

    /** What the app wrote to the MCU since the last look (the pipe is made anew per claimed interface). */
    public static byte[] mcuOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UsbDeviceConnection c = HostUsbManager.opened;
        if (c == null) return out.toByteArray();
        try {
            PipedInputStream in = ReflectionHelpers.getField(shadowOf(c), "outgoingDataPipedInputStream");
            byte[] buf = new byte[256];
            while (in != null && in.available() > 0) out.write(buf, 0, in.read(buf));
        } catch (Exception ignored) {
            // the app closed the connection
        }
        return out.toByteArray();
    }

    /** The MCU: a CDC ACM device (vendor 1003, product 8482) plugged in, as on the board. */
    public static void attachMcu(Application app) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // a packet size of 1 hands each byte to the app as it arrives
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        attach(app, MCUConnector.MCU_VID, MCUConnector.MCU_PID, comm, data);
    }

    /** A USB device with one configuration of these interfaces plugged in: the attach broadcast is sent. */
    public static UsbDevice attach(Application app, int vendor, int product, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(interfaces);
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, vendor), ClassParameter.from(int.class, product),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "mcu"), ClassParameter.from(String.class, "mcu"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        UsbManager usb = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }
}
