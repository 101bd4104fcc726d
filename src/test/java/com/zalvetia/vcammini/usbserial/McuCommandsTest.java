package com.zalvetia.vcammini.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.google.common.primitives.Bytes;
import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.system.MachineState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * The MCU attached on USB as on the board: what the record screen's keys write to it, and the battery
 * messages it sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.HostUsbManager.class)
public class McuCommandsTest {

    @Rule
    public Device device = new Device();

    private final MachineState machine = MachineState.getInstance();
    private RecordActivity record;

    @Before
    public void attachMcu() throws Exception {
        record = Device.launch();
        // a connection left by an earlier class is not this test's
        Device.HostUsbManager.opened = null;
        Device.attachMcu(RuntimeEnvironment.getApplication());
        Device.waitFor(() -> Device.HostUsbManager.opened != null);
        // the greeting (queries, recovered state) ends with the head light at its stored level
        byte[] light = light(machine.getCameraHeadLight());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Device.waitFor(() -> {
            sent.writeBytes(Device.mcuOutput());
            byte[] s = sent.toByteArray();
            return s.length > 1 && s[0] == ControlProtocal.QUERY[0] && s[s.length - 1] == light[0];
        });
    }

    @Test
    public void recordScreenKeysWriteMicrophoneZeroDistanceAndLight() throws Exception {
        // F9 toggles the microphone; pressed twice, it is left as it was
        boolean voice = machine.isVoiceOver();
        Device.key(record, KeyEvent.KEYCODE_F9);
        expectSent(voice ? ControlProtocal.MICROPHONE_OFF : ControlProtocal.MICROPHONE_ON);
        Device.key(record, KeyEvent.KEYCODE_F9);
        expectSent(voice ? ControlProtocal.MICROPHONE_ON : ControlProtocal.MICROPHONE_OFF);

        Device.key(record, KeyEvent.KEYCODE_F12);
        expectSent(ControlProtocal.DISTANCE_RESET);

        int level = machine.getCameraHeadLight();
        try {
            Device.key(record, KeyEvent.KEYCODE_F4); // Lights
            Device.key(record, KeyEvent.KEYCODE_F1); // down
            expectSent(light(Math.max(level - 1, 0)));
            Device.key(record, KeyEvent.KEYCODE_F2); // up
            expectSent(light(Math.max(level - 1, 0) + 1));
        } finally {
            // down then up leaves any level but 0 as it was
            if (machine.getCameraHeadLight() != level) machine.setCameraHeadLight(level);
        }
    }

    @Test
    public void lowBatteryShowsCounterChargingHidesItAndLevelTwoKillsPower() throws Exception {
        double level = machine.getBatteryPercentage();
        boolean charging = machine.isInCharge();
        boolean received = machine.isBatteryReceived();
        boolean low = ReflectionHelpers.getField(machine, "mBatteryLow");
        View counter = record.findViewById(R.id.shutdown_counter_window);
        try {
            // 0xFE: not charging; 0x9A 5: 5 %, at or below the low mark of 7
            mcu(0x9A, 0xFE, 0x9A, 5);
            Device.waitFor(() -> counter.getVisibility() == View.VISIBLE);
            mcu(0x9A, 0xFF); // charging
            Device.waitFor(() -> counter.getVisibility() == View.GONE);

            // at 2 % without charger the app syncs, waits 3 s and cuts the power
            mcu(0x9A, 0xFE, 0x9A, 2);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            Device.waitFor(() -> {
                sent.writeBytes(Device.mcuOutput());
                return Bytes.indexOf(sent.toByteArray(), ControlProtocal.POWER_KILL) >= 0;
            });
        } finally {
            // charging stops every screen's counter; then the battery state is put back as found
            machine.setInCharge(true);
            Device.waitFor(() -> counter.getVisibility() == View.GONE);
            ReflectionHelpers.setField(machine, "inCharge", charging);
            ReflectionHelpers.setField(machine, "batteryPercentage", level);
            ReflectionHelpers.setField(machine, "isBatteryReceived", received);
            ReflectionHelpers.setField(machine, "mBatteryLow", low);
        }
    }

    /** Bytes from the MCU into this test's connection. */
    private static void mcu(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        shadowOf(Device.HostUsbManager.opened).writeIncomingData(data);
    }

    /** The head-light command for a level: 10 plus the app's own table entry (CameraHeadLight.setLight). */
    private static byte[] light(int level) throws Exception {
        int[] levels = ReflectionHelpers.getStaticField(
                Class.forName("com.zalvetia.vcammini.system.CameraHeadLight"), "mLevels");
        return new byte[]{(byte) (ControlProtocal.MIN_LIGHT + levels[level])};
    }

    /** Waits for the app's next write to the MCU, and checks that it is this command alone. */
    private static void expectSent(byte[] command) throws InterruptedException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Device.waitFor(() -> {
            sent.writeBytes(Device.mcuOutput());
            return sent.size() >= command.length;
        });
        assertArrayEquals(command, sent.toByteArray());
    }
}
