/*
 * Declares the persisted device settings as paired getters and setters, covering language and
 * units, OSD and text-overlay options, recording and file renaming, hotspot and client Wi-Fi,
 * camera image and display colour adjustments, and saved text pages and region. Callers get an
 * implementation through UserPrefer.getSetting and read back what an earlier setter stored.
 */
package com.zalvetia.vcammini.system;

import com.zalvetia.vcam.shared.states.OsdState;

import java.util.List;

interface Setting {
    /**
     * As with every interface field this is implicitly public static final, so implementations and
     * callers all read the same value.
     */
    int DEVICE_POWER_MAX = 252;

    /**
     * Returns a Setting, which lets an implementation support chaining further calls after the
     * language is set.
     */
    Setting setLanguage(String languageCode);

    String getLanguage();

    void setDistanceUnit(boolean isMeter);

    boolean isMeter();

    /**
     * Keyed by OsdState.Field, so each on-screen field is disabled or enabled on its own.
     */
    boolean isOSDDisabled(OsdState.Field field);

    void setOSDDisabled(OsdState.Field field, boolean disabled);

    void setReload(int reload);

    int getReload();

    void setRecordingDuration(String duration);

    String getRecordingDuration();

    void setSDCardBackup(boolean backup);

    boolean isSDCardBackup();

    void setRenameVideo(boolean rename);

    boolean isRenameVideo();

    void setRenamePicture(boolean rename);

    boolean isRenamePicture();

    void setTextoverlayHide(boolean hide);

    boolean isTextOverlayHide();

    String getTimeFormat();

    String getDateFormat();

    void setOSDPos(int pos);

    int getOSDPos();

    void setOSDColorIdx(int idx);

    int getOSDColorIdx();

    void setTextColorIdx(int idx);

    void setTextBgColorIdx(int idx);

    int getTextColorIdx();

    int getTextBgColorIdx();

    String getHotspotSSID();

    /**
     * Unlike the other setters this one returns a String; what that string holds is up to the
     * implementation.
     */
    String setHotspotSSID(String ssid);

    String getHotspotPass();

    void setWifiOn(boolean onoff);

    boolean isWifiOn();

    void setHotspotOn(boolean onoff);

    boolean isHotspotOn();

    void setHotspotPass(String pass);

    /**
     * Takes all four client network values in one call, and the four getters below read them back
     * separately.
     */
    void setNormalWifi(String bssid, String ssid, String pass, String capacity);

    String getNormalWifiSSID();

    String getNormalWifiBSSID();

    String getNormalWifiPass();

    String getNormalWifiCapacity();

    void set640Enabled(boolean on);

    boolean is640Enabled();

    void set33KEnabled(boolean on);

    boolean is33KEnabled();

    void set512Enabled(boolean on);

    boolean is512Enabled();

    void setCameraHeadLight(int val);

    int getCameraHeadLight();

    void setCameraBrightness(int val);

    int getCameraBrightness();

    void setCameraContrast(int val);

    int getCameraContrast();

    void setCameraHue(int val);

    int getCameraHue();

    void setCameraSatu(int val);

    int getCameraSatu();

    void setCameraSharpness(int val);

    int getCameraSharpness();

    void setDisplayRed(int val);

    int getDisplayRed();

    /**
     * Each display channel keeps an int working value and a separate float default, each with its
     * own setter and getter.
     */
    void setDisplayRedDefault(float val);

    float getDisplayRedDefault();

    void setDisplayGreen(int val);

    int getDisplayGreen();

    void setDisplayGreenDefault(float val);

    float getDisplayGreenDefault();

    void setDisplayBlue(int val);

    int getDisplayBlue();

    void setDisplayBlueDefault(float val);

    float getDisplayBlueDefault();

    void setDisplayHue(int val);

    int getDisplayHue();

    void setDisplayHueDefault(float val);

    float getDisplayHueDefault();

    void setDisplayLuminance(int val);

    int getDisplayLuminance();

    void setDisplayLuminanceDefault(float val);

    float getDisplayLuminanceDefault();

    void setDisplaySaturation(int val);

    int getDisplaySaturation();

    void setDisplaySaturationDefault(float val);

    float getDisplaySaturationDefault();

    void setScreenBacklight(int val);

    int getScreenBacklight();

    /**
     * The page list is saved and loaded as a whole, while the current page index and its text have
     * their own save and read pairs.
     */
    List<String> loadPages();

    void savePages(List<String> pages);

    int getCurrentPageIdx();

    void saveCurrentPageIdx(int idx);

    String getCurrentPageText();

    void saveCurrentPageText(String text);

    /**
     * useMeter is a boxed Boolean, so callers may pass null; the boolean result reports the outcome
     * back to the caller.
     */
    boolean saveRegion(String lang, String dateFormat, String timeFormat, Boolean useMeter);

    void clear();
}
