/*
 * Static helpers of the device app: log calls, root shell commands (always through
 * Vars.SU_COMMAND), USB permission, the screen backlight, file helpers and time text.
 */
package com.zalvetia.vcammini.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;

import org.apache.commons.lang3.RandomStringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public interface PhotoTakeCallback {
        void photoTaked();
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    // msg may be null (e.getMessage()), which Log.e itself would refuse.
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg, boolean debug) {
        if (debug) d(msg);
    }

    public static void su(String command) {
        su(new String[]{command}, 0);
    }

    /**
     * Writes the commands one line each to a root shell started as Vars.SU_COMMAND (never a bare
     * su from PATH), waiting intervalMs between two commands, then waits for the shell to end.
     * Failures, the shell's output included, are logged, never thrown.
     */
    public static void su(String[] commands, long intervalMs) {
        try {
            Process p = new ProcessBuilder(Vars.SU_COMMAND).redirectErrorStream(true).start();
            try (OutputStream os = p.getOutputStream()) {
                for (int i = 0; i < commands.length; i++) {
                    if (i > 0 && intervalMs > 0) Thread.sleep(intervalMs);
                    os.write((commands[i] + "\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                os.write("exit\n".getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            }
            int rc = p.waitFor();
            if (rc != 0) e("su exit " + rc + " for " + String.join("; ", commands) + ": " + out);
            else if (out.length() > 0) d("su: " + out);
        } catch (Exception ex) {
            e("su failed for " + String.join("; ", commands));
            e(ex);
        }
    }

    /**
     * Grants this app the permission for the device without a dialog (a system app's right) and
     * tells whether it holds it.
     */
    public static boolean grandUsbAccess(Context ctx, UsbDevice device) {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || device == null) return false;
        try {
            usbManager.grantPermission(device);
        } catch (Exception ex) {
            e(ex);
        }
        return usbManager.hasPermission(device);
    }

    // Two hex digits per byte, no separators (compared with the md5 sums of an update).
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static void safeClose(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ex) {
            e(ex);
        }
    }

    // Screen backlight 0..255.
    public static void changeDevicePowerLevel(Context ctx, int level) {
        try {
            Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
        } catch (Exception ex) {
            e(ex);
        }
    }

    public static void copyFiles(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            e(ex);
        }
    }

    // H:MM:SS when withHours, else MM:SS.
    public static String formatTime(long millis, boolean withHours) {
        long s = millis / 1000;
        if (withHours) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    // Renames the file to a random name in its folder, so it is no longer taken for what it was.
    public static void ramdonFileName(File f) {
        File to = new File(f.getParentFile(), RandomStringUtils.randomAlphanumeric(16));
        if (!f.renameTo(to)) e("rename failed: " + f);
    }
}
