/*
 * Each test hands raw bytes to a fresh USBMessageReceiver through dataArrive and then polls with
 * waitFor until the effect shows in the MachineState singleton or in the key events the shadow
 * recorded, so effects that land after the call returns still pass. The recorded list is static
 * and cleared in setUp, but MachineState is one shared instance, so distance and charge values can
 * carry over from one test to the next. The messages here are pairs of a kind byte and a value
 * byte, and one dataArrive call may carry several of them.
 */
package com.zalvetia.vcammini.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.zalvetia.vcammini.system.MachineState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * MCU bytes as USBConnection hands them to USBMessageReceiver, through the consumers into
 * MachineState (and, for keys, into the input system, recorded by the shadow below).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = McuMessagesTest.RecordingInputManagerGlobal.class)
public class McuMessagesTest {

    /** Records the key events the app injects, in place of the platform input service. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class RecordingInputManagerGlobal extends ShadowInputManagerGlobal {
        /**
         * Static, so the tests can reach the events whichever shadow instance Robolectric creates;
         * it is a CopyOnWriteArrayList because the polling tests read it while events are being
         * added.
         */
        static final List<KeyEvent> injected = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
            if (event instanceof KeyEvent) injected.add((KeyEvent) event);
            // Every injection is reported as accepted, key event or not.
            return true;
        }
    }

    private final MachineState machine = MachineState.getInstance();
    private USBMessageReceiver receiver;

    @Before
    public void setUp() {
        // Cleared before each test so the index-based checks count only this test's events.
        RecordingInputManagerGlobal.injected.clear();
        receiver = new USBMessageReceiver();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, then checks once more, so a condition
        // that is never met fails the test instead of hanging it.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void keyPairBecomesMappedKeyPressAndLongPressOnlyForMarkedKeys() throws Exception {
        // 0x46 is the second prefix of F1; a time byte of 0 is a short press.
        receiver.dataArrive(new byte[]{0x46, 0x00});
        // One short press gives two events, ACTION_DOWN and then ACTION_UP of the same key.
        waitFor(() -> RecordingInputManagerGlobal.injected.size() == 2);
        assertEquals(KeyEvent.ACTION_DOWN, RecordingInputManagerGlobal.injected.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, RecordingInputManagerGlobal.injected.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_F1, RecordingInputManagerGlobal.injected.get(1).getKeyCode());

        // A long press of F6 (record, not marked for long press) sends nothing; one of DPAD_UP does.
        receiver.dataArrive(new byte[]{0x14, 0x05, 0x1A, 0x05});
        waitFor(() -> RecordingInputManagerGlobal.injected.size() == 4);
        // Extra wait, so a late event from the F6 long press would show up as a fifth event before
        // the count is checked.
        Thread.sleep(100);
        assertEquals(4, RecordingInputManagerGlobal.injected.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, RecordingInputManagerGlobal.injected.get(3).getKeyCode());
    }

    @Test
    public void distanceMessageSplitOverTwoReadsIsStored() throws Exception {
        // whole 3, fraction 5: a fraction below 10 counts tenfold, so 350.
        receiver.dataArrive(new byte[]{(byte) 0x9C, 0x03});
        // The whole and the fraction arrive in separate dataArrive calls, and the test passes only
        // if both reach MachineState.
        receiver.dataArrive(new byte[]{(byte) 0x9D, 0x05});
        waitFor(() -> machine.getDistance() == 350);
        assertEquals(3, machine.getDistanceM());
        assertEquals(5, machine.getDistanceDM());
    }

    @Test
    public void chargingMessagesSwitchChargeState() throws Exception {
        // Both messages use kind 0x9A; the value 0xFF turns charging on and 0xFE turns it off.
        receiver.dataArrive(new byte[]{(byte) 0x9A, (byte) 0xFF});
        waitFor(machine::isInCharge);
        receiver.dataArrive(new byte[]{(byte) 0x9A, (byte) 0xFE});
        waitFor(() -> !machine.isInCharge());
    }

    @Test
    public void unknownFirstByteIsDroppedAndTheNextMessageStillRead() throws Exception {
        // 0x77 has no consumer and is dropped alone. Then 0x9C 0x01 gives whole 1 and 0x9D 0x20
        // gives fraction 32, which is not below 10, so the distance is 100 + 32 = 132.
        receiver.dataArrive(new byte[]{0x77, (byte) 0x9C, 0x01, (byte) 0x9D, 0x20});
        waitFor(() -> machine.getDistance() == 132);
        // The log shows the byte as a signed Java byte: 0x77 is 119 and 0x9C would be -100, so the
        // second check shows 0x9C was never treated as unknown.
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.equals("No usb cdc consumer found for: 119")));
        assertFalse(ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("No usb cdc consumer found for: -100")));
    }
}
