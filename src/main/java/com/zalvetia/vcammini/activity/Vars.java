/*
 * Static encoding settings for PAL, NTSC, HD video and audio, plus helpers that choose frame rate
 * and HD width from the camera mode and MachineState.isRk805().
 */
package com.zalvetia.vcammini.activity;

import com.zalvetia.vcammini.system.MachineState;

public class Vars {
    public static final boolean VERBOSE = false;

    // PAL and NTSC
    public static int PAL_HEIGHT = 576;
    public static int PAL_WIDTH = 704;
    public static int PAL_FPS = 25;
    public static int PAL_BIT_RATE = 3000000;
    public static int NTSC_HEIGHT = 480;
    public static int NTSC_WIDTH = 704;
    public static int NTSC_FPS = 30;
    public static int NTSC_BIT_RATE = 3000000;

    private static final int HD_WIDTH = 1280;
    private static final int RK805_HD_WIDTH = 1280;
    /**
     * Cached HD width; -1 means not yet computed by getHdWidth.
     */
    private static int hdWidth = -1;

    public static enum CAMERA_MODE {
        SD_NTSC, SD_PAL,
        HD_NTSC, HD_PAL,
        NONE
    }
    /**
     * SD modes return their standard's rate, 30 or 25. On an Rk805, HD_NTSC gives 30 and other HD
     * modes give 25. Elsewhere every other mode, NONE included, gives 25.
     */
    public static int getEncodeFps(CAMERA_MODE cm){
        if (cm == CAMERA_MODE.SD_NTSC){
            return NTSC_FPS;
        }
        else if(cm == CAMERA_MODE.SD_PAL){
            return PAL_FPS;
        }
        else if(MachineState.isRk805()) {
            if (cm == CAMERA_MODE.HD_NTSC) {
                return NTSC_FPS;
            } else {
                return PAL_FPS;
            }
        }
        else {
            return PAL_FPS;
        }
    }

    /**
     * Both width constants are 1280, so HD modes give 1280 / 1280 = 1.0; non-HD modes give 1.
     */
    public static float getWidthScale(CAMERA_MODE cm){
        if (cm == CAMERA_MODE.HD_NTSC || cm == CAMERA_MODE.HD_PAL) {
            return (float)(getHdWidth() * 1.0 / HD_WIDTH);
        }
        return 1;
    }

    // HD
    public static int HD_HEIGHT = 720;
    public static int HD_BIT_RATE = 6000000;
    public static int getHdWidth() {
        if(hdWidth >= 0) return hdWidth;
        hdWidth = MachineState.isRk805() ? RK805_HD_WIDTH : HD_WIDTH;
        return hdWidth;
    }

    // Audio
    public static int AUDIO_BIT_RATE = 12200;
    public static int AUDIO_HZ = 8000;
    public static int AUDIO_FRAME_RATE = 8;

    public static String SU_COMMAND = "/vendor/bin/su";
}
