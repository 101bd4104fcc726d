/*
 * Persists the app's user settings in one private SharedPreferences file and implements Setting
 * over it: camera and display tuning, Wi-Fi and hotspot credentials, region formats, OSD options
 * and text-overlay pages. Each getter reads one key and supplies a fixed default when the key is
 * absent, and each setter opens an editor, writes one key and commits. A few readers (getOSDPos,
 * isOSDTop, isOSDDisabled) load the raw stored object, because a key may hold an older type, and
 * readBooleanPref rewrites such keys as booleans. The overlay pages are one string set with an
 * index prefix on each entry, which keeps their order. clear() wipes every key but keeps the six
 * display default floats.
 */
package com.zalvetia.vcammini.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalvetia.vcam.shared.states.OsdState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * All state lives in mPreferences. Most setters are synchronized on this instance and getters are
 * not, so a read can run while another thread is writing.
 */
class UserSetting implements Setting {
	private final static String PREF_KEY = "USER_SETTING_PREF_KEY";
	/**
	 * Separator placed between a page's index and its text inside each stored overlay entry. It is
	 * joined on save and searched for on load, so it must stay the same across releases.
	 */
	private final static String PAGE_SPLITOR = "`#`-";
	private final static String APP_RELOAD = "APP_RELOAD";

	private final static String RENAME_VIDEO = "PREF_RENAME_VIDEO";
	private final static String RENAME_PICTURE = "PREF_RENAME_PICTURE";
	private final static String SDCARD_BACKUP_KEY = "PREF_SDCARD_BACKUP_KEY";

	private final static String CAMERA_LIGHTS = "PREF_CAMERA_LIGHTS_KEY";
	

	private final static String RECORDING_DURATION = "PREF_RECORDING_DURATION";

	private final static String WIFI_NORMAL_KEY = "PREF_WIFI_NORMAL_KEY";
	private final static String WIFI_NORMAL_SSID_KEY = "PREF_WIFI_NORMAL_SSID_KEY";
	private final static String WIFI_NORMAL_BSSID_KEY = "PREF_WIFI_NORMAL_BSSID_KEY";
	private final static String WIFI_NORMAL_PASS_KEY = "PREF_WIFI_NORMAL_PASS_KEY";
	private final static String WIFI_NORMAL_CAPACITY_KEY = "WIFI_NORMAL_CAPACITY_KEY";

	private final static String WIFI_HOTSPOT_KEY = "PREF_WIFI_HOTSPOT_KEY";
	private final static String WIFI_HOTSPOT_SSID_KEY = "PREF_WIFI_HOTSPOT_SSID_KEY";
	private final static String WIFI_HOTSPOT_PASSWD_KEY = "PREF_WIFI_HOTSPOT_PASSWD_KEY";

	private final static String REGION_LANGUAGE_KEY = "PREF_REGION_LANGUAGE_KEY";
	private final static String REGION_DATE_FORMAT_KEY = "PREF_REGION_DATE_FORMAT_KEY";
	private final static String REGION_TIME_FORMAT_KEY = "PREF_REGION_TIME_FORMAT_KEY";
	private final static String REGION_MEASUREMENT_KEY = "PREF_REGION_MEASUREMENT_KEY";

	private final static String CAMERA_BRIGHTNESS_KEY = "PREF_DISPLAY_BRIGHTNESS_2_KEY";
	private final static String CAMERA_SHARPNESS_KEY = "PREF_DISPLAY_CAMERA_SHARPNESS_KEY";
	private final static String CAMERA_CONTRAST_KEY = "PREF_CAMERA_CONTRAST_2_KEY";
	private final static String CAMERA_HUE_KEY = "PREF_CAMERA_HUE_2_KEY";
	private final static String CAMERA_SATU_KEY = "PREF_CAMERA_SATU_2_KEY";

	private final static String DISPLAY_HUE_KEY = "DISPLAY_HUE_KEY";
	private final static String DISPLAY_SATURATION_KEY = "DISPLAY_SATURATION_KEY";
	private final static String DISPLAY_LUMINANCE_KEY = "DISPLAY_LUMINANCE_KEY";

	private final static String DISPLAY_HUE_DEF_KEY = "DISPLAY_HUE_DEF_F_KEY";
	private final static String DISPLAY_SATURATION_DEF_KEY = "DISPLAY_SATURATION_DEF_F_KEY";
	private final static String DISPLAY_LUMINANCE_DEF_KEY = "DISPLAY_LUMINANCE_DEF_F_KEY";

	private final static String DISPLAY_RED_KEY = "DISPLAY_RED2_KEY";
	private final static String DISPLAY_GREEN_KEY = "DISPLAY_GREEN2_KEY";
	private final static String DISPLAY_BLUE_KEY = "DISPLAY_BLUE2_KEY";

	private final static String DISPLAY_RED_DEF_KEY = "DISPLAY_RED_DEF_F_KEY";
	private final static String DISPLAY_GREEN_DEF_KEY = "DISPLAY_GREEN_DEF_F_KEY";
	private final static String DISPLAY_BLUE_DEF_KEY = "DISPLAY_BLUE_DEF_F_KEY";

	private final static String DEVICE_POWER_LEVEL_KEY = "PREF_DEVICE_POWER_LEVEL_KEY";

	private final static String HZ_640_ENABLE_KEY = "PREF_HZ_640_ENABLE_KEY";
	private final static String HZ_512_ENABLE_KEY = "PREF_HZ_512_ENABLE_KEY";
	private final static String HZ_33K_ENABLE_KEY = "PREF_HZ_33K_ENABLE_KEY";

	// ------------- OSD / TextOverlay -----------

	private final static String OSD_COLOR = "PREF_OSD_COLOR_KEY";
	/**
	 * The key name says "TOP", but setOSDPos stores an int position under it. Older data may hold
	 * a boolean or a string here, which is why readers fetch the raw value.
	 */
	private final static String OSD_OSD_POSITION_TOP_KEY = "PREF_HZ_OSD_POSITION_TOP_KEY";
	private final static String OSD_DISABLED = "PREF_OSD_DISABLED_KEY";
	private final static String OSD_DISABLED_DATE = "PREF_OSD_DISABLED_DATE_KEY";
	private final static String OSD_DISABLED_TIME = "PREF_OSD_DISABLED_TIME_KEY";
	private final static String OSD_DISABLED_DISTANCE = "PREF_OSD_DISABLED_DISTANCE_KEY";

	private final static String TEXT_COLOR = "PREF_TEXT_COLOR_KEY";
	private final static String TEXT_BG_COLOR = "PREF_TEXT_BG_COLOR_KEY";

	private final static String TEXTOVERLAY_PAGES = "PREF_TEXTOVERLAY_PAGES";
	private final static String TEXTOVERLAY_PAGE_IDX = "PREF_TEXTOVERLAY_PAGE_IDX";
	private final static String TEXTOVERLAY_PAGE_CURR_TEXT = "PREF_TEXTOVERLAY_PAGE_CURR_TEXT";
	private final static String TEXTOVERLAY_HIDE = "PREF_TEXTOVERLAY_HIDE";

	/**
	 * Static and false, so the logging calls below are skipped unless this is changed in code.
	 */
	private static boolean DEBUG = false;
	private static String TAG = "[UserSetting] ";

	/**
	 * Opened once in the constructor with MODE_PRIVATE. Every accessor reads and writes through
	 * this single instance.
	 */
	private SharedPreferences mPreferences;

	public UserSetting(Context ctx) {
		mPreferences = ctx.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}

	@Override
	public int getCameraHeadLight() {
		// When nothing has been stored yet, the head light level reads as 9, not 0.
		return mPreferences.getInt(CAMERA_LIGHTS, 9);
	}

	@Override
	public synchronized void setCameraHeadLight(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_LIGHTS, value);
		// commit() writes to disk before it returns. Its boolean result is ignored here, as it is
		// in every setter.
		editor.commit();
	}

	@Override
	public boolean isSDCardBackup() {
		return mPreferences.getBoolean(SDCARD_BACKUP_KEY, false);
	}

	@Override
	public synchronized void setSDCardBackup(boolean val) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(SDCARD_BACKUP_KEY, val);
		editor.commit();
	}

	@Override
	public synchronized void setRenameVideo(boolean val) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(RENAME_VIDEO, val);
		editor.commit();
	}

	@Override
	public boolean isRenameVideo() {
		return mPreferences.getBoolean(RENAME_VIDEO, true);
	}

	@Override
	public synchronized void setRenamePicture(boolean val) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(RENAME_PICTURE, val);
		editor.commit();
	}

	@Override
	public boolean isRenamePicture() {
		return mPreferences.getBoolean(RENAME_PICTURE, false);
	}

	@Override
	public synchronized void setRecordingDuration(String value) {
		Editor editor = mPreferences.edit();
		// Normalising before the write means the stored value is always one of "15", "30" or "60".
		editor.putString(RECORDING_DURATION, normalizeRecordingDuration(value));
		editor.commit();
	}

	@Override
	public String getRecordingDuration() {
		// The stored value is normalised again on read, so an older stored value, such as
		// "Unlimited" or any text that is not allowed, comes back as "60".
		return normalizeRecordingDuration(mPreferences.getString(RECORDING_DURATION, "60"));
	}

	/**
	 * Maps any input to one of three allowed strings. "15", "30" and "60" pass through unchanged,
	 * and everything else, null included, becomes "60". For example, "45" gives "60".
	 */
	private String normalizeRecordingDuration(String value) {
		if ("15".equals(value) || "30".equals(value) || "60".equals(value)) {
			return value;
		}
		if ("Unlimited".equals(value)) {
			return "60";
		}
		return "60";
	}

	@Override
	public boolean isWifiOn() {
		return mPreferences.getBoolean(WIFI_NORMAL_KEY, false);
	}

	@Override
	public void setWifiOn(boolean on) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(WIFI_NORMAL_KEY, on);
		editor.commit();
	}

	@Override
	public boolean isHotspotOn() {
		return mPreferences.getBoolean(WIFI_HOTSPOT_KEY, false);
	}

	@Override
	public synchronized void setHotspotOn(boolean on) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(WIFI_HOTSPOT_KEY, on);
		editor.commit();
	}

	@Override
	public synchronized String setHotspotSSID(String ssid) {
		// A null SSID writes nothing and returns "", so the stored SSID is left as it was.
		if (ssid == null) {
			return "";
		}
		if (ssid != null) {
			// The prefix test ignores case. "VCAMMX-cam" is stored unchanged, while "cam1" becomes
			// "vCamMX-cam1". The caller gets back the value that was actually stored.
			if (!ssid.toLowerCase().startsWith("vcammx")) {
				ssid = "vCamMX-" + ssid;
			}
		}
		Editor editor = mPreferences.edit();
		editor.putString(WIFI_HOTSPOT_SSID_KEY, ssid);
		editor.commit();
		return ssid;
	}

	@Override
	public synchronized void setHotspotPass(String pass) {
		Editor editor = mPreferences.edit();
		editor.putString(WIFI_HOTSPOT_PASSWD_KEY, pass);
		editor.commit();
	}

	@Override
	public synchronized void setNormalWifi(String bssid, String ssid, String pass, String capacity) {
		Editor editor = mPreferences.edit();
		editor.putString(WIFI_NORMAL_BSSID_KEY, bssid);
		editor.putString(WIFI_NORMAL_SSID_KEY, ssid);
		editor.putString(WIFI_NORMAL_PASS_KEY, pass);
		editor.putString(WIFI_NORMAL_CAPACITY_KEY, capacity);
		editor.commit();
	}

	@Override
	public String getNormalWifiSSID() {
		// The normal Wi-Fi getters return null when nothing has been saved, so callers must handle
		// null. The hotspot getters return fixed defaults instead.
		return mPreferences.getString(WIFI_NORMAL_SSID_KEY, null);
	}

	@Override
	public String getNormalWifiBSSID() {
		String rs = mPreferences.getString(WIFI_NORMAL_BSSID_KEY, null);
		return rs;
	}

	@Override
	public String getNormalWifiPass() {
		String rs = mPreferences.getString(WIFI_NORMAL_PASS_KEY, null);
		return rs;
	}

	@Override
	public String getNormalWifiCapacity() {
		return mPreferences.getString(WIFI_NORMAL_CAPACITY_KEY, null);
	}

	@Override
	public String getHotspotPass() {
		// A fixed password is returned until setHotspotPass stores one.
		return mPreferences.getString(WIFI_HOTSPOT_PASSWD_KEY, "a12345678");
	}

	@Override
	public String getHotspotSSID() {
		// Falls back to a fixed SSID that already carries the prefix setHotspotSSID adds.
		return mPreferences.getString(WIFI_HOTSPOT_SSID_KEY, "vCamMX-Default-SSID");
	}

	@Override
	public synchronized boolean saveRegion(String lang, String dateFormat, String timeFormat, Boolean useMeter) {
		Editor editor = mPreferences.edit();

		boolean changed = false;

		// Stored strings are compared against "" when missing, while the getters fall back to "en"
		// and format patterns. So saving "en" on a fresh install still counts as a change.
		String oldLanguage = mPreferences.getString(REGION_LANGUAGE_KEY, "");
		if (lang != null && !oldLanguage.equals(lang)) {
			editor.putString(REGION_LANGUAGE_KEY, lang);
			changed = true;
		}
		String oldDateFormat = mPreferences.getString(REGION_DATE_FORMAT_KEY, "");
		if (dateFormat != null && !oldDateFormat.equals(dateFormat)) {
			editor.putString(REGION_DATE_FORMAT_KEY, dateFormat);
			changed = true;
		}
		String oldTimeFormat = mPreferences.getString(REGION_TIME_FORMAT_KEY, "");
		if (timeFormat != null && !oldTimeFormat.equals(timeFormat)) {
			editor.putString(REGION_TIME_FORMAT_KEY, timeFormat);
			changed = true;
		}
		// The missing measurement value defaults to true here, matching isMeter(). Passing
		// useMeter=true on a fresh install therefore writes nothing and does not set changed.
		boolean oldUseMeter = mPreferences.getBoolean(REGION_MEASUREMENT_KEY, true);
		if (useMeter != null && oldUseMeter != useMeter) {
			editor.putBoolean(REGION_MEASUREMENT_KEY, useMeter);
			changed = true;
		}
		// apply() writes to disk in the background, unlike the commit() used by the single-field
		// setters. The return value only says whether a put was queued.
		editor.apply();

		return changed;
	}

	@Override
	public String getLanguage() {
		return mPreferences.getString(REGION_LANGUAGE_KEY, "en");
	}

	@Override
	public synchronized UserSetting setLanguage(String val) {
		Editor editor = mPreferences.edit();
		if (val != null) {
			editor.putString(REGION_LANGUAGE_KEY, val);
		}
		editor.commit();
		return this;
	}

	@Override
	public String getDateFormat() {
		// The defaults are Java date-pattern strings used when no region has been saved.
		return mPreferences.getString(REGION_DATE_FORMAT_KEY, "yyyy-MM-dd");
	}

	@Override
	public String getTimeFormat() {
		return mPreferences.getString(REGION_TIME_FORMAT_KEY, "HH:mm:ss");
	}

	@Override
	public void setDistanceUnit(boolean useMeter) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(REGION_MEASUREMENT_KEY, useMeter);
		editor.commit();
	}

	@Override
	public boolean isMeter() {
		return mPreferences.getBoolean(REGION_MEASUREMENT_KEY, true);
	}

	@Override
	public synchronized void setCameraBrightness(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_BRIGHTNESS_KEY, value);
		editor.commit();
		if (DEBUG) {
			// Logs only when DEBUG is true. DEBUG is also passed to Utils.d itself.
			Utils.d(TAG + "set CAMERA_BRIGHTNESS_KEY: " + value, DEBUG);
		}
	}

	@Override
	public int getCameraBrightness() {
		int rs = mPreferences.getInt(CAMERA_BRIGHTNESS_KEY, 0);
		if (DEBUG) {
			Utils.d(TAG + "get CAMERA_BRIGHTNESS_KEY: " + rs, DEBUG);
		}
		return rs;
	}

	@Override
	public void setCameraSharpness(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_SHARPNESS_KEY, value);
		editor.apply();
		if (DEBUG) {
			Utils.d(TAG + "set CAMERA_SHARPNESS_KEY: " + value, DEBUG);
		}
	}

	@Override
	public int getCameraSharpness() {
		int rs = mPreferences.getInt(CAMERA_SHARPNESS_KEY, 0);
		if (DEBUG) {
			Utils.d(TAG + "get CAMERA_SHARPNESS_KEY: " + rs, DEBUG);
		}
		return rs;
	}

	@Override
	public synchronized void setCameraContrast(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_CONTRAST_KEY, value);
		editor.commit();
	}

	@Override
	public int getCameraContrast() {
		return mPreferences.getInt(CAMERA_CONTRAST_KEY, 0);
	}

	@Override
	public synchronized void setCameraHue(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_HUE_KEY, value);
		editor.commit();
	}

	@Override
	public int getCameraHue() {
		return mPreferences.getInt(CAMERA_HUE_KEY, 0);
	}

	@Override
	public void setDisplayHue(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_HUE_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplayHue() {
		return mPreferences.getInt(DISPLAY_HUE_KEY, 0);
	}

	@Override
	public void setDisplaySaturation(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_SATURATION_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplaySaturation() {
		return mPreferences.getInt(DISPLAY_SATURATION_KEY, 0);
	}

	@Override
	public void setDisplayLuminance(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_LUMINANCE_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplayLuminance() {
		return mPreferences.getInt(DISPLAY_LUMINANCE_KEY, 0);
	}

	@Override
	public void setDisplayRed(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_RED_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplayRed() {
		return mPreferences.getInt(DISPLAY_RED_KEY, 0);
	}

	@Override
	public void setDisplayGreen(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_GREEN_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplayGreen() {
		return mPreferences.getInt(DISPLAY_GREEN_KEY, 0);
	}

	@Override
	public void setDisplayBlue(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DISPLAY_BLUE_KEY, value);
		editor.commit();
	}

	@Override
	public int getDisplayBlue() {
		return mPreferences.getInt(DISPLAY_BLUE_KEY, 0);
	}

	/**
	 * The *Default float keys hold baseline display values. They are the only keys that clear()
	 * carries over.
	 */
	@Override
	public void setDisplayHueDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_HUE_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplayHueDefault() {
		// The fallback baselines differ per channel: hue 0.1, saturation 1.3, luminance 0.6, and
		// 1.0 for each of red, green and blue.
		return mPreferences.getFloat(DISPLAY_HUE_DEF_KEY, 0.1f);
	}

	@Override
	public void setDisplaySaturationDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_SATURATION_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplaySaturationDefault() {
		return mPreferences.getFloat(DISPLAY_SATURATION_DEF_KEY, 1.3f);
	}

	@Override
	public void setDisplayLuminanceDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_LUMINANCE_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplayLuminanceDefault() {
		return mPreferences.getFloat(DISPLAY_LUMINANCE_DEF_KEY, 0.6f);
	}

	@Override
	public void setDisplayRedDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_RED_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplayRedDefault() {
		return mPreferences.getFloat(DISPLAY_RED_DEF_KEY, 1.0f);
	}

	@Override
	public void setDisplayGreenDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_GREEN_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplayGreenDefault() {
		return mPreferences.getFloat(DISPLAY_GREEN_DEF_KEY, 1.0f);
	}

	@Override
	public void setDisplayBlueDefault(float value) {
		Editor editor = mPreferences.edit();
		editor.putFloat(DISPLAY_BLUE_DEF_KEY, value);
		editor.commit();
	}

	@Override
	public float getDisplayBlueDefault() {
		return mPreferences.getFloat(DISPLAY_BLUE_DEF_KEY, 1.0f);
	}

	@Override
	public synchronized void setCameraSatu(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(CAMERA_SATU_KEY, value);
		editor.commit();
	}

	@Override
	public int getCameraSatu() {
		return mPreferences.getInt(CAMERA_SATU_KEY, 0);
	}

	@Override
	public int getScreenBacklight() {
		// The default works out to 252 (0xff minus 3) when no backlight level has been saved.
		return mPreferences.getInt(DEVICE_POWER_LEVEL_KEY, 0xff - 3);
	}

	@Override
	public synchronized void setScreenBacklight(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(DEVICE_POWER_LEVEL_KEY, value);
		editor.commit();
	}

	@Override
	public synchronized void set512Enabled(boolean value) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(HZ_512_ENABLE_KEY, value);
		editor.commit();
	}

	@Override
	public boolean is512Enabled() {
		return mPreferences.getBoolean(HZ_512_ENABLE_KEY, false);
	}

	@Override
	public synchronized void set640Enabled(boolean value) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(HZ_640_ENABLE_KEY, value);
		editor.commit();
	}

	@Override
	public boolean is640Enabled() {
		return mPreferences.getBoolean(HZ_640_ENABLE_KEY, false);
	}

	@Override
	public synchronized void set33KEnabled(boolean value) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(HZ_33K_ENABLE_KEY, value);
		editor.commit();
	}

	@Override
	public boolean is33KEnabled() {
		return mPreferences.getBoolean(HZ_33K_ENABLE_KEY, false);
	}

	@Override
	public synchronized void setReload(int value) {
		Editor editor = mPreferences.edit();
		editor.putInt(APP_RELOAD, value);
		editor.commit();
	}

	@Override
	public int getReload() {
		return mPreferences.getInt(APP_RELOAD, 0);
	}

	// -------------- OSD ---------------------

	@Override
	public synchronized void setOSDPos(int pos) {
		Editor editor = mPreferences.edit();
		editor.putInt(OSD_OSD_POSITION_TOP_KEY, pos);
		editor.commit();
	}

	@Override
	public synchronized void setOSDColorIdx(int color) {
		Editor editor = mPreferences.edit();
		editor.putInt(OSD_COLOR, color);
		editor.commit();
	}

	@Override
	public synchronized void setOSDDisabled(OsdState.Field field, boolean val) {
		Editor editor = mPreferences.edit();
		switch (field) {
		case Distance:
			editor.putBoolean(OSD_DISABLED_DISTANCE, val);
			break;
		case Date:
			editor.putBoolean(OSD_DISABLED_DATE, val);
			break;
		case Time:
			editor.putBoolean(OSD_DISABLED_TIME, val);
			break;
		}
		editor.commit();
	}

	/**
	 * This reads the same key as getOSDPos and treats position 0 as top. The stored value is left
	 * as it is.
	 */
	public boolean isOSDTop() {
		return getOSDPos() == 0;
	}

	@Override
	public int getOSDPos() {
		// getAll() is used instead of getInt because getInt would throw ClassCastException when
		// the key holds a boolean or a string.
		Object raw = mPreferences.getAll().get(OSD_OSD_POSITION_TOP_KEY);

		if (raw instanceof Integer) {
			return ((Integer) raw).intValue();
		}
		// legacy boolean "top" flag: top maps to 0, otherwise 1
		if (raw instanceof Boolean) {
			return (Boolean) raw ? 0 : 1;
		}
		// A numeric string such as "1" parses to 1. Anything else, and a missing key, gives
		// position 0.
		if (raw instanceof String) {
			try {
				return Integer.parseInt((String) raw);
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public int getOSDColorIdx() {
		return mPreferences.getInt(OSD_COLOR, 0);
	}

	@Override
	public void setTextColorIdx(int color) {
		Editor editor = mPreferences.edit();
		editor.putInt(TEXT_COLOR, color);
		editor.commit();
	}

	@Override
	public void setTextBgColorIdx(int color) {
		Editor editor = mPreferences.edit();
		editor.putInt(TEXT_BG_COLOR, color);
		editor.commit();
	}

	@Override
	public int getTextColorIdx() {
		return mPreferences.getInt(TEXT_COLOR, 0);
	}

	@Override
	public int getTextBgColorIdx() {
		// The background colour index defaults to -1, while the other colour indices default to 0.
		return mPreferences.getInt(TEXT_BG_COLOR, -1);
	}

	@Override
	public boolean isOSDDisabled(OsdState.Field field) {
		boolean rv = false;
		// Each field reads its own key through readBooleanPref, so the first read also migrates a
		// legacy value to a boolean. A field with no case returns false.
		switch (field) {
		case Date:
			rv = readBooleanPref(OSD_DISABLED_DATE, false);
			break;
		case Time:
			rv = readBooleanPref(OSD_DISABLED_TIME, false);
			break;
		case Distance:
			rv = readBooleanPref(OSD_DISABLED_DISTANCE, false);
			break;
		}
		return rv;
	}

	// Reads a value stored as boolean, int or string and rewrites it as a boolean.
	private boolean readBooleanPref(String key, boolean defaultValue) {
		// The value is read as a raw object so the method can tell its stored type before deciding
		// how to map it.
		Object raw = mPreferences.getAll().get(key);

		boolean mapped = defaultValue;
		if (raw instanceof Boolean) {
			// A value already stored as a boolean is returned without any write.
			return (Boolean) raw;
		}
		if (raw instanceof Integer) {
			// Any nonzero int counts as true, so 0 gives false and both 1 and 5 give true.
			mapped = ((Integer) raw).intValue() != 0;
		} else if (raw instanceof String) {
			String s = (String) raw;
			if ("1".equals(s)) {
				mapped = true;
			} else if ("0".equals(s)) {
				mapped = false;
			} else if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
				mapped = Boolean.parseBoolean(s);
			}
		}

		// The key is rewritten as a boolean even when it was absent or could not be mapped. After
		// one read the default is stored, and later reads take the fast path above.
		Editor editor = mPreferences.edit();
		editor.remove(key);
		editor.putBoolean(key, mapped);
		// apply() makes the rewrite asynchronous. The in-memory value changes at once, so the next
		// read in this process already sees the boolean.
		editor.apply();

		return mapped;
	}

	@Override
	public synchronized void clear() {
		// The six display defaults must be read before the wipe below. Reading them afterwards
		// would return the hard-coded fallbacks instead of the saved values.
		float hue = getDisplayHueDefault();
		float y = getDisplayLuminanceDefault();
		float s = getDisplaySaturationDefault();

		float r = getDisplayRedDefault();
		float g = getDisplayGreenDefault();
		float b = getDisplayBlueDefault();

		Editor editor = mPreferences.edit();
		// Removes every key in this preferences file: Wi-Fi, region, OSD and overlay data
		// included.
		editor.clear();
		editor.commit();

		// Each restore is its own commit, so six separate writes follow the clear.
		setDisplayHueDefault(hue);
		setDisplayLuminanceDefault(y);
		setDisplaySaturationDefault(s);
		setDisplayRedDefault(r);
		setDisplayGreenDefault(g);
		setDisplayBlueDefault(b);
	}

	@Override
	public synchronized void savePages(List<String> pages) {
		// A string set keeps no order and no duplicates, so each page gets its list index as a
		// prefix. ["a", "a"] is stored as {"0`#`-a", "1`#`-a"}. A null page is stored as empty
		// text.
		Set<String> pagesInSet = new HashSet<>();
		for (int i = 0; i < pages.size(); i++) {
			String page = pages.get(i);
			if (page == null) {
				page = "";
			}
			pagesInSet.add(i + PAGE_SPLITOR + page);
		}
		Editor editor = mPreferences.edit();
		editor.putStringSet(TEXTOVERLAY_PAGES, pagesInSet);
		editor.commit();
	}

	@Override
	public synchronized List<String> loadPages() {
		Set<String> pages = mPreferences.getStringSet(TEXTOVERLAY_PAGES, new HashSet<String>());
		HashMap<Integer, String> preRs = new HashMap<>();

		for (String page : pages) {
			// indexOf finds the first separator. The index prefix holds only digits, so separators
			// inside the page text stay part of the content.
			int splitorPos = page.indexOf(PAGE_SPLITOR);
			String index = page.substring(0, splitorPos);
			String pageContent = page.substring(splitorPos + PAGE_SPLITOR.length());

			preRs.put(Integer.valueOf(index), pageContent);
		}
		List<String> rs = new LinkedList<>();
		// Pages are rebuilt in order by looking up indices 0 to size-1. Because every saved index
		// from 0 up is present, the original list order comes back. An empty or missing set yields
		// an empty list.
		for (int i = 0; i < preRs.size(); i++) {
			rs.add(preRs.get(Integer.valueOf(i)));
		}

		return rs;
	}

	@Override
	public synchronized void saveCurrentPageIdx(int pageIdx) {
		Editor editor = mPreferences.edit();
		editor.putInt(TEXTOVERLAY_PAGE_IDX, pageIdx);
		editor.commit();

	}

	@Override
	public int getCurrentPageIdx() {
		return mPreferences.getInt(TEXTOVERLAY_PAGE_IDX, 0);
	}

	@Override
	public synchronized void saveCurrentPageText(String text) {
		Editor editor = mPreferences.edit();
		// Stores the live text separately from the pages list. getCurrentPageText returns "" until
		// this has been called.
		editor.putString(TEXTOVERLAY_PAGE_CURR_TEXT, text);
		editor.commit();

		// These calls run every time, with DEBUG passed through as the flag.
		Utils.d("TEXTOVERLAY FLUSH", DEBUG);
		Utils.d(text, DEBUG);
	}

	@Override
	public boolean isTextOverlayHide() {
		return mPreferences.getBoolean(TEXTOVERLAY_HIDE, false);
	}

	@Override
	public synchronized void setTextoverlayHide(boolean hide) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(TEXTOVERLAY_HIDE, hide);
		editor.commit();
	}

	@Override
	public String getCurrentPageText() {
		return mPreferences.getString(TEXTOVERLAY_PAGE_CURR_TEXT, "");
	}

	/**
	 * Prints one pseudo-random int from 0 to 998998, seeded with the current time. The rest of the
	 * class never calls it.
	 */
	public static void main(String[] args) {
		System.out.println(new Random(System.currentTimeMillis()).nextInt(999999));
	}
}
