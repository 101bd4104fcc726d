/*
 * Camera parameter helpers.
 */
package com.android.grafika;

import android.hardware.Camera;

public class CameraUtils {
    /**
     * Sets a preview fps range fixed at desiredThousandFps (fps x 1000) when the camera offers
     * one, and returns it. Otherwise the camera's current range stays and its upper end is
     * returned.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        for (int[] range : parms.getSupportedPreviewFpsRange()) {
            if (range[0] == desiredThousandFps && range[1] == desiredThousandFps) {
                parms.setPreviewFpsRange(range[0], range[1]);
                return desiredThousandFps;
            }
        }
        int[] current = new int[2];
        parms.getPreviewFpsRange(current);
        return current[1];
    }
}
