/*
 * Integer codes for the device's hardware buttons, kept as plain constants. Each code is distinct,
 * so one value names one button.
 */
package com.zalvetia.vcammini.domian;

public class PhysicalButton {
    public static final int BTN_RETURN     = 121;
    public static final int BTN_OK         = 124;

    public static final int BTN_1          = 131;
    public static final int BTN_2          = 132;
    public static final int BTN_3          = 133;
    public static final int BTN_4          = 134;
    public static final int BTN_5          = 135;

    public static final int BTN_RECORD     = 136;

    public static final int BTN_CAMERA     = 137;
    public static final int BTN_ZOOM       = 138;
    public static final int BTN_VOICEOVER  = 139;
    public static final int BTN_SONDE      = 140;

    public static final int BTN_HIDDEN_KEY = 141;
    public static final int BTN_PLAY       = 149;



    /**
     * Pause, stop, the seek buttons and enter use a separate low range (19 to 23) rather than the
     * 121 to 149 series.
     */
    public static final int BTN_PAUSE      = 19;
    public static final int BTN_STOP       = 20;

    public static final int BTN_BACKWARD   = 21;
    public static final int BTN_FORWARD    = 22;

    public static final int BTN_ENTER      = 23;

    /**
     * Count reset takes 142, between the hidden key and play, so the upper codes are not in
     * numeric order as declared.
     */
    public static final int BTN_COUNT_RESET= 142;
}
