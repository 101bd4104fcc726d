package com.zalvetia.vcammini.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsThenValuesSurviveANewInstance() {
        Setting s = UserPrefer.getSetting(ctx);
        assertEquals(9, s.getCameraHeadLight());
        assertEquals("vCamMX-Default-SSID", s.getHotspotSSID());
        assertEquals("a12345678", s.getHotspotPass());
        assertEquals("60", s.getRecordingDuration());
        assertEquals(252, s.getScreenBacklight());
        assertEquals(-1, s.getTextBgColorIdx());
        assertTrue(s.isMeter());
        assertNull(s.getNormalWifiSSID());

        s.setCameraHeadLight(4);
        s.setCameraSatu(7);
        s.setRecordingDuration("30");
        s.setNormalWifi("aa:bb", "net", "pw", "[WPA2-PSK]");
        s.savePages(Arrays.asList("b", "a", "b"));

        Setting again = UserPrefer.getSetting(ctx);
        assertEquals(4, again.getCameraHeadLight());
        assertEquals(7, again.getCameraSatu());
        assertEquals("30", again.getRecordingDuration());
        assertEquals("aa:bb", again.getNormalWifiBSSID());
        assertEquals("net", again.getNormalWifiSSID());
        assertEquals("[WPA2-PSK]", again.getNormalWifiCapacity());
        assertEquals(Arrays.asList("b", "a", "b"), again.loadPages());
    }

    @Test
    public void storedValuesAreNormalised() {
        Setting s = UserPrefer.getSetting(ctx);
        s.setRecordingDuration("45");
        assertEquals("60", s.getRecordingDuration());
        assertEquals("vCamMX-cam1", s.setHotspotSSID("cam1"));
        assertEquals("VCAMMX-cam", s.setHotspotSSID("VCAMMX-cam"));
        assertEquals("", s.setHotspotSSID(null));
        assertEquals("VCAMMX-cam", s.getHotspotSSID());
    }

    @Test
    public void clearKeepsOnlyTheDisplayDefaults() {
        Setting s = UserPrefer.getSetting(ctx);
        s.setDisplayHueDefault(0.4f);
        s.setCameraHeadLight(2);
        s.setWifiOn(true);
        s.clear();
        assertEquals(0.4f, s.getDisplayHueDefault(), 0f);
        assertEquals(9, s.getCameraHeadLight());
        assertFalse(s.isWifiOn());
    }
}
