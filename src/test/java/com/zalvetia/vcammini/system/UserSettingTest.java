/*
 * Checks how Setting, taken from UserPrefer for the application context, normalises values as they
 * are stored and what clear keeps.
 */
package com.zalvetia.vcammini.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedValuesAreNormalised() {
        Setting s = UserPrefer.getSetting(ctx);
        // A stored 45 reads back as 60, not as typed.
        s.setRecordingDuration("45");
        assertEquals("60", s.getRecordingDuration());
        // setHotspotSSID returns what it stored. A bare name gets vCamMX- in front, while one
        // already starting with VCAMMX- is kept unchanged.
        assertEquals("vCamMX-cam1", s.setHotspotSSID("cam1"));
        assertEquals("VCAMMX-cam", s.setHotspotSSID("VCAMMX-cam"));
        // Null returns an empty string and leaves the stored name as it was.
        assertEquals("", s.setHotspotSSID(null));
        assertEquals("VCAMMX-cam", s.getHotspotSSID());
    }

    @Test
    public void clearKeepsOnlyTheDisplayDefaults() {
        Setting s = UserPrefer.getSetting(ctx);
        s.setDisplayHueDefault(0.4f);
        s.setCameraHeadLight(2);
        s.setWifiOn(true);
        // Clear puts the head light back to 9 and Wi-Fi off but keeps the display hue default.
        s.clear();
        assertEquals(0.4f, s.getDisplayHueDefault(), 0f);
        assertEquals(9, s.getCameraHeadLight());
        assertFalse(s.isWifiOn());
    }
}
