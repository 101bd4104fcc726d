package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.view.menu.ViewMenu;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The record screen's own jobs, driven with the device's keys: the display bars, the zoom and the
 * OSD text typed on the device. The settings they change are put back when each test ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {

    @Rule
    public Device device = new Device();

    private final MachineState machine = MachineState.getInstance();
    private Map<String, ?> saved;

    @Test
    public void displayBarsStoreTheirValuesAndResetKeepsTheBacklight() {
        RecordActivity record = launch();
        int backlight = machine.getScreenBacklight();
        try {
            key(record, KeyEvent.KEYCODE_F2); // Display
            assertEquals(4, level(record));
            assertEquals(View.VISIBLE, record.mDisplayBarsView.getVisibility());

            // Bars from the top: brightness, contrast, hue, saturation, sharpness, backlight; F1 down,
            // F2 up, F3 lower, F4 raise, F5 Reset (first, for known values).
            key(record, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F4, // brightness +2
                    KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F3, // hue -1
                    KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F4, // saturation +1
                    KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F3); // backlight one step (40) down
            assertEquals(2, machine.getDisplayLuminance());
            assertEquals(-1, machine.getDisplayHue());
            assertEquals(1, machine.getDisplaySaturation());
            int lowered = Math.max(12, Math.min(252, backlight) - 40);
            assertEquals(lowered, machine.getScreenBacklight());
            assertEquals(lowered, Settings.System.getInt(record.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1));

            // Reset zeroes the picture values; the backlight is not among them and stays.
            key(record, KeyEvent.KEYCODE_F5);
            assertEquals(0, machine.getDisplayLuminance());
            assertEquals(0, machine.getDisplayHue());
            assertEquals(0, machine.getDisplaySaturation());
            assertEquals(lowered, machine.getScreenBacklight());
        } finally {
            machine.setScreenBacklight(backlight);
        }
    }

    @Test
    public void f8StepsTheZoomAndBreakLeavesIt() {
        RecordActivity record = launch();
        View zoomIcon = record.findViewById(R.id.status_zoom);
        assertEquals(View.GONE, zoomIcon.getVisibility());

        key(record, KeyEvent.KEYCODE_F8);
        assertEquals(2, record.getMZoomLevel());
        assertEquals(View.VISIBLE, zoomIcon.getVisibility());
        key(record, KeyEvent.KEYCODE_F8);
        assertEquals(3, record.getMZoomLevel());

        key(record, KeyEvent.KEYCODE_BREAK);
        assertEquals(1, record.getMZoomLevel());
        assertEquals(View.GONE, zoomIcon.getVisibility());
    }

    @Test
    public void osdTextTypedOnTheDeviceIsPagedColouredPlacedAndErased() throws Exception {
        RecordActivity record = launch();
        // start with no pages: the overlay reads them from the settings
        machine.savePages(List.of());
        machine.saveCurrentPageIdx(0);
        machine.getOsdState().resetTextOverlay();

        key(record, KeyEvent.KEYCODE_F3); // OSD
        assertEquals(5, level(record));
        key(record, KeyEvent.KEYCODE_F5); // Keyboard
        assertTrue(record.inOSDSoftInput);
        assertTrue(record.forKeyboard.isFocused()); // the keys go to the hidden text field
        key(record, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_W);
        osdDone();
        key(record, KeyEvent.KEYCODE_BREAK); // leaves the keyboard and saves the pages
        assertFalse(record.inOSDSoftInput);
        assertEquals(List.of("z\nw"), machine.loadPages());

        key(record, KeyEvent.KEYCODE_F3); // Page: a new page after the last
        osdDone();
        assertEquals(1, machine.loadCurrentPageIdx());
        key(record, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_X);
        osdDone();
        key(record, KeyEvent.KEYCODE_BREAK);
        assertEquals(List.of("z\nw", "x"), machine.loadPages());

        // Color takes the next of five colours for date/distance and text; Position cycles
        // BOTTOM -> TOP -> NONE -> BOTTOM.
        int colour = machine.getOSDColorIdx();
        int position = machine.getOSDPos();
        key(record, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F2);
        assertEquals((colour + 1) % 5, machine.getOSDColorIdx());
        assertEquals((colour + 1) % 5, machine.getTextColorIdx());
        OsdState.Position next = position == 1 ? OsdState.Position.TOP
                : position == 0 ? OsdState.Position.NONE : OsdState.Position.BOTTOM;
        assertEquals(next, machine.getOsdState().getPosition());

        // Erase asks first: No keeps the page, Yes removes it.
        key(record, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F2); // Erase, No
        osdDone();
        assertEquals(5, level(record));
        assertEquals(2, machine.getOsdState().getTextoverlayTotalPage());
        key(record, KeyEvent.KEYCODE_F4);
        assertEquals(6, level(record));
        key(record, KeyEvent.KEYCODE_F1); // Yes
        osdDone();
        assertEquals(List.of("z\nw"), machine.loadPages());
        assertEquals(0, machine.loadCurrentPageIdx());
    }

    @Test
    public void saveAsNameSelectedWholeIsErasedByOneBackspace() {
        RecordActivity record = launch();
        record.popupInputField(R.string.save_as, "clip_1", name -> { });
        EditText field = record.findViewById(R.id.input_popup_field);
        field.selectAll(); // as the field selects its default
        Device.idle();
        key(record, KeyEvent.KEYCODE_DEL);
        assertEquals("", field.getText().toString());
    }

    /** The record screen; the settings MachineState keeps are put back when the test ends. */
    private RecordActivity launch() {
        RecordActivity record = Device.launch();
        saved = Device.settings();
        return record;
    }

    @After
    public void restoreSettings() {
        if (saved == null) return;
        Device.restoreSettings(saved);
        machine.getOsdState().resetTextOverlay();
    }

    /** The OSD's edits run in order on their own thread: waits until those queued so far are done. */
    private void osdDone() throws Exception {
        ExecutorService edits = ReflectionHelpers.getField(machine.getOsdState(), "textOverlayColorChange");
        edits.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static void key(RecordActivity record, int... codes) {
        for (int code : codes) Device.key(record, code);
    }

    private static int level(RecordActivity record) {
        return ((ViewMenu) record.findViewById(R.id.view_menu)).getActiveLevel();
    }
}
