package com.zalvetia.vcammini.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalvetia.vcam.shared.network.netty.codec.commands.BatteryCommand;
import com.zalvetia.vcam.shared.network.netty.codec.commands.LedBrightnessCommand;
import com.zalvetia.vcam.shared.network.netty.codec.commands.RecordCommand;
import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.usbserial.USBMessageReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The phone's side of the app as it runs: the launcher activity is built, and a client talks to
 * the JSON control server it starts on 127.0.0.1:7000, while the device's own inputs (keys, MCU
 * bytes) act on the same MachineState.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
            (byte) 0xbf, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Rule
    public Device device = new Device();

    private final MachineState machine = MachineState.getInstance();
    private ActivityController<RecordActivity> started;
    private RecordActivity activity;
    private Phone phone;

    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started = Robolectric.buildActivity(RecordActivity.class, launch).setup();
        activity = started.get();
        phone = Phone.connect();
    }

    @After
    public void stopApp() throws Exception {
        phone.close();
        started.pause().stop().destroy();
    }

    @Test
    public void phoneReadsTheHeadLightAndSaturationTheDeviceKeeps() throws Exception {
        phone.send("{\"CameraSetting\":{\"Instruction\":\"Set\",\"Brightness\":50,\"Contrast\":50,\"Hue\":50,"
                + "\"Saturation\":37}}");
        phone.sync();
        // The head-light key of the device steps the level it stores.
        int before = machine.getCameraHeadLight();
        Device.key(activity, before > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
        int level = machine.getCameraHeadLight();
        assertEquals(before > 0 ? before - 1 : 1, level);

        // A phone that connects now gets both in its first messages.
        phone.close();
        phone = Phone.connect();
        assertEquals(37, phone.first(m -> m.has("CameraSetting")).getJSONObject("CameraSetting").getInt("Saturation"));
        assertEquals(level, phone.first(LedBrightnessCommand.Companion::isLedCommandRes)
                .getJSONObject("LedBrightness").getInt("Level"));
    }

    @Test
    public void phonesThirtyThreeKilohertzCommandSelectsThatSonde() throws Exception {
        // The feature screen's switch enables the 33 kHz sonde alone; the sonde key (F10) takes up
        // the list and turns it on.
        machine.set33KEnabled(true);
        try {
            phone.send("{\"Sonde\":\"Off\"}");
            phone.await(m -> sonde(m, 0, 0));
            Device.key(activity, KeyEvent.KEYCODE_F10);
            phone.await(m -> sonde(m, 1, 32768));

            // The 33 kHz command carries 32768, the frequency the device reports for it.
            phone.send("{\"Sonde\":\"Off\"}");
            phone.await(m -> sonde(m, 0, 0));
            phone.send("{\"Sonde\":32768}");
            phone.send("{\"Sonde\":\"On\"}");
            phone.await(m -> sonde(m, 1, 32768));
            assertEquals(MachineState.SONDE_33, machine.getCurrentSonde());
        } finally {
            phone.send("{\"Sonde\":\"Off\"}");
            phone.await(m -> sonde(m, 0, 0));
            machine.set33KEnabled(false);
        }
    }

    @Test
    public void deviceEventsReachThePhoneUnderItsFlagsAndTheDevicesUnderTheirs() throws Exception {
        List<Object> flags = new CopyOnWriteArrayList<>();
        Observer device = (o, flag) -> flags.add(flag);
        machine.addObserver(device);
        try {
            USBMessageReceiver mcu = new USBMessageReceiver();
            int percent = machine.batteryLevel() == 63 ? 64 : 63;
            mcu.dataArrive(new byte[]{(byte) 0x9A, (byte) percent});
            assertEquals(percent, phone.await(BatteryCommand.Companion::isQueryRes)
                    .getJSONObject("Battery").getInt("Percentage"));

            // whole 3, fraction 5: 3.50 m
            mcu.dataArrive(new byte[]{(byte) 0x9C, 3, (byte) 0x9D, 5});
            assertEquals(3.5, phone.await(m -> m.has("Distance")).getJSONObject("Distance").getDouble("Value"), 1e-9);

            int level = machine.getCameraHeadLight() == 4 ? 6 : 4;
            phone.send("{\"LedBrightness\":" + level + "}");
            assertEquals(level, phone.await(LedBrightnessCommand.Companion::isLedCommandRes)
                    .getJSONObject("LedBrightness").getInt("Level"));
            assertEquals(level, machine.getCameraHeadLight());

            assertTrue(flags.containsAll(Arrays.asList(48, 68, 31, 40, 26)));
        } finally {
            machine.deleteObserver(device);
        }
    }

    @Test
    public void phoneRecordCommandsTakeTheActivitysRecordingPaths() throws Exception {
        // Start takes the record button's path. Without a camera signal here the activity refuses
        // it as it refuses the key (logged only to the storage logs); the handler has answered
        // before the activity decides.
        String start = "{\"Record\":{\"Action\":\"Start\",\"AudioUrl\":\"\",\"Path\":\"\"}}";
        phone.send(start);
        assertEquals("StartSuccess", phone.await(m -> m.has("Record")).getString("Record"));
        Device.idle();
        assertFalse(activity.getRecordStarting() || machine.isRecording());

        // The container started as the first encoded frame starts it; the phone hears of it.
        activity.aviContainer.init(device.newFolder("usb"), null, 960, 720, 25, SPS_PPS);
        phone.await(m -> RecordCommand.Companion.isStateRes(m) && new RecordCommand(m).isRecording());
        // A second start leaves it recording, where the button would have stopped it.
        phone.send(start);
        phone.sync();
        Device.idle();
        assertTrue(activity.aviContainer.isStartted());

        phone.send("{\"Record\":\"Pause\"}");
        Device.waitFor(activity.aviContainer::isPaused);
        phone.send("{\"Record\":\"Resume\"}");
        Device.waitFor(() -> !activity.aviContainer.isPaused());

        phone.send("{\"Record\":\"Stop\"}");
        phone.await(m -> RecordCommand.Companion.isStateRes(m) && !new RecordCommand(m).isRecording());
        assertFalse(activity.aviContainer.isStartted());
    }

    @Test
    public void phoneMuteAndCaptureTakeTheF9AndF7Paths() throws Exception {
        phone.send("{\"Record\":\"Unmute\"}");
        Device.waitFor(machine::isVoiceOver);
        phone.send("{\"Record\":\"Mute\"}");
        Device.waitFor(() -> !machine.isVoiceOver());

        // With neither a USB stick nor an SD card, F7's path answers with the storage warning.
        assertFalse(machine.isUsbMounted() || machine.isSdcardMounted());
        TextView message = activity.findViewById(R.id.info_popup_message);
        message.setText("");
        phone.send("{\"CaptureImage\":{\"Action\":\"Start\",\"Path\":\"\"}}");
        assertEquals("SnapSuccess", phone.await(m -> m.has("CaptureImage")).getString("CaptureImage"));
        String warning = activity.getString(R.string.sentence_no_usb_sdcard_warning);
        Device.waitFor(() -> warning.contentEquals(message.getText()));
    }

    @Test
    public void phoneFormatReportsFailureWhenNothingWasFormatted() throws Exception {
        // Safety: umount and mkfs go only to Vars.SU_COMMAND, which this machine must not have.
        assertFalse(new File(Vars.SU_COMMAND).exists());
        USBDriver usb = USBDriver.getInstance();
        assertFalse(usb.isMounted());

        phone.send("{\"Format\":\"USB\"}");
        assertEquals(-1, progress(phone.await(m -> m.has("Format")), "USB"));

        // Marked mounted, but with no block device known for it (none in /proc/mounts here): the
        // format starts and reports that nothing ran.
        usb.setMounted(true);
        try {
            phone.send("{\"Format\":\"USB\"}");
            assertEquals(0, progress(phone.await(m -> m.has("Format")), "USB"));
            assertEquals(-1, progress(phone.await(m -> m.has("Format")), "USB"));
        } finally {
            usb.setMounted(false);
        }
    }

    private static int progress(JSONObject format, String disk) throws Exception {
        assertEquals(disk, format.getJSONObject("Format").getString("disk"));
        return format.getJSONObject("Format").getInt("Progress");
    }

    private static boolean sonde(JSONObject m, int enabled, int freq) {
        JSONObject s = m.optJSONObject("Sonde");
        return s != null && s.optInt("SondeEnable") == enabled && s.optInt("SondeFreq") == freq;
    }

    /** The phone: JSON objects framed as "<UTF-8 byte length>{json}" both ways. */
    public static class Phone {
        private final Socket socket;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /** What the device sent on connect, up to the answer to the first keep-alive. */
        private final List<JSONObject> firstMessages = new ArrayList<>();

        private Phone(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(20);
        }

        /** Connects once the activity's server listens, and reads the device's first messages. */
        public static Phone connect() throws Exception {
            for (int i = 0; ; i++) {
                try {
                    Phone phone = new Phone(new Socket("127.0.0.1", 7000));
                    phone.send("{\"KeepAlive\":1}");
                    long end = System.currentTimeMillis() + 10_000;
                    for (JSONObject m; !(m = phone.next(end)).has("KeepAlive"); ) phone.firstMessages.add(m);
                    return phone;
                } catch (ConnectException e) {
                    if (i == 250) throw e;
                    Thread.sleep(20);
                }
            }
        }

        JSONObject first(Predicate<JSONObject> wanted) {
            return firstMessages.stream().filter(wanted).findFirst().orElseThrow(AssertionError::new);
        }

        public void send(String json) throws IOException {
            socket.getOutputStream().write((json.getBytes(StandardCharsets.UTF_8).length + json)
                    .getBytes(StandardCharsets.UTF_8));
        }

        /** Waits until the device has handled everything sent before. */
        void sync() throws Exception {
            send("{\"KeepAlive\":1}");
            await(m -> m.has("KeepAlive"));
        }

        /** Skips messages until one is wanted, for at most 10 s. */
        public JSONObject await(Predicate<JSONObject> wanted) throws Exception {
            long end = System.currentTimeMillis() + 10_000;
            for (JSONObject m; ; ) if (wanted.test(m = next(end))) return m;
        }

        /** The next message, the app's main looper idled while waiting. */
        private JSONObject next(long end) throws Exception {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            while (true) {
                byte[] b = pending.toByteArray();
                int open = 0;
                while (open < b.length && b[open] != '{') open++;
                if (open > 0 && open < b.length) {
                    int length = Integer.parseInt(new String(b, 0, open, StandardCharsets.US_ASCII));
                    if (b.length >= open + length) {
                        pending.reset();
                        pending.write(b, open + length, b.length - open - length);
                        return new JSONObject(new String(b, open, length, StandardCharsets.UTF_8));
                    }
                }
                if (System.currentTimeMillis() > end) throw new AssertionError("no such message from the device");
                try {
                    int n = in.read(buf);
                    if (n < 0) throw new AssertionError("the device closed the connection");
                    pending.write(buf, 0, n);
                } catch (SocketTimeoutException e) {
                    Device.idle();
                }
            }
        }

        /** Closes, and waits until the device has let the client go. */
        public void close() throws Exception {
            socket.close();
            Device.waitFor(() -> MachineState.getInstance().getClientsState().getNetworkClientNum() == 0);
        }
    }
}
