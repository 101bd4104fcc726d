/*
 * A lazily created singleton that drives the microcontroller's boot-loader and reset lines through
 * the Linux sysfs GPIO interface, running shell commands through Utils.su. The constructor reads
 * both GPIO line numbers from the platform dependencies once. initMcu exports both lines, makes
 * them outputs, drives them high and then pulses reset, while reset and resetToBootloader toggle
 * the same lines later. Every state-changing method synchronizes on the instance, and
 * MCUProgrammer takes the same lock while burning, so a reset cannot interleave with a burn.
 */
package com.zalvetia.vcammini.system;

import android.util.Log;

import com.zalvetia.vcammini.utils.LogTAG;
import com.zalvetia.vcammini.utils.Utils;

public class MCU
{
        private static boolean DEBUG = false;
        private final static String TAG = LogTAG.MCU.name();
        /**
         * Created on the first getInstance call; that method is synchronized, so two racing
         * callers cannot each build an instance.
         */
        private static MCU instance = null;
        private static final int COMMAND_INTERVAL = 100;

        public static synchronized MCU getInstance()
        {
                if (instance == null)
                {
                        instance = new MCU();
                }
                return instance;
        }

        /**
         * The line numbers are read once here, so later changes in the platform dependencies do
         * not reach this object.
         */
        private MCU() {
            p = PlatformDeptsGetter.getPlatformDepts();
            bootLoaderLine = p.getMcuBootLoaderLineNum();
            resetLine = p.getMcuRestLineNum();
        }

        /**
         * Set only at the very end of initMcu, so a repeated call returns at once instead of
         * re-exporting the lines.
         */
        private boolean inited = false;

        private PlatformDepts p;
        private String bootLoaderLine;
        private String resetLine;

        public synchronized void initMcu()
        {
                if (inited)
                {
                        return;
                }
                Log.i(TAG, "Init MCU");
                // The order matters: sysfs only accepts a direction after the line is exported,
                // and a value only once the line is an output. Both lines end high.
                Utils.su(new String[] {
                        "echo " + bootLoaderLine + " > /sys/class/gpio/export",
                        "echo " + resetLine + " > /sys/class/gpio/export",
                        "echo out > /sys/class/gpio/gpio" + bootLoaderLine
                                + "/direction",
                        "echo out > /sys/class/gpio/gpio" + resetLine
                                + "/direction",
                        "echo 1 > /sys/class/gpio/gpio" + bootLoaderLine
                                + "/value",
                        "echo 1 > /sys/class/gpio/gpio" + resetLine
                                + "/value", "echo 1 > /sys/class/gpio/gpio"
                                + bootLoaderLine + "/value" }, 100L);
                try
                {
                        // Waits 30 ms after the lines go high before the reset pulse, and again
                        // after the pulse before marking the MCU initialised.
                        Thread.sleep(30);
                }
                catch (InterruptedException e)
                {
                }
                this.reset();
                try
                {
                        Thread.sleep(30);
                }
                catch (InterruptedException e)
                {
                }
                inited = true;
        }

        public synchronized void reset()
        {
                Log.i(TAG, "Reset MCU.");
                // Drives reset low and then high. The boot-loader line is left as it is, so the
                // MCU restarts with that line still at its current level.
                Utils.su(new String[] {
                        "echo 0 > /sys/class/gpio/gpio" + resetLine + "/value",
                        "echo 1 > /sys/class/gpio/gpio" + resetLine + "/value" }, 200L);
        }

        public synchronized void resetToBootloader()
        {
                Log.i(TAG, "Reset MCU to bootloader.");
                // The boot-loader line goes low before the reset pulse and returns high only after
                // reset is released, so it stays low for the whole pulse.
                Utils.su(new String[] {
                        "echo 0 > /sys/class/gpio/gpio" + bootLoaderLine + "/value",
                        "echo 0 > /sys/class/gpio/gpio" + resetLine + "/value",
                        "echo 1 > /sys/class/gpio/gpio" + resetLine + "/value",
                        "echo 1 > /sys/class/gpio/gpio" + bootLoaderLine + "/value" }, 100L);
        }

        public boolean isInited()
        {
                return inited;
        }

        // Versions are only comparable within the same MCU family.
        static boolean isNewer(int current, int candidate)
        {
                // Example: isNewer(16, 26) gives 6 and 6, both CH32, and 26 > 16, so it returns
                // true. isNewer(15, 26) mixes a non-CH32 and a CH32 value, so it returns false
                // even though 26 is larger.
                if (isCH32Mcu(current) != isCH32Mcu(candidate))
                {
                        return false;
                }
                return candidate > current;
        }

        // A last decimal digit above 5 marks a CH32 MCU version.
        static boolean isCH32Mcu(int version)
        {
                // Example: 16 gives 6 > 5, true; 25 gives 5, false. A negative value has a
                // negative remainder in Java, so it is never CH32.
                return version % 10 > 5;
        }

}
