/*
 * Holds a raw integer clamped to the range from min to max and moves it in steps of (max − min) /
 * levels. It reports the value as a whole level counted from min, or from the middle of the
 * range when splitBar is set. It also maps the value to a horizontal position within a given
 * width.
 */
package com.zalvetia.vcammini.activity.recording.view;

import com.zalvetia.vcammini.utils.Utils;

class ValueBar {
    private static String TAG = "[ValueBar] ";
    private static boolean DEBUG = false;
    private int mValue;
    private boolean mSplitBar;
    private int mMaxValue;
    private int mMinValue;
    private double mInterval;

    /**
     * @param max        max value
     * @param levels number of levels the value range is divided into
     * @param min        min value
     * @param splitBar   whether levels are counted from the middle value
     */
    public ValueBar(int max, int levels, int min, boolean splitBar) {
        mInterval = Math.abs(max - min) * 1.0 / levels;
        mMinValue = min;
        mMaxValue = max;
        mSplitBar = splitBar;
    }

    /**
     * @param value RAW value
     */
    public void setValue(int value) {
        mValue = value;
        guardValue();
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Truncates toward zero. For example, with max 100, min 0 and levels 10 the interval is
     * 10; a value of 75 gives level 2 when split (75 − 50 = 25) and level 7 otherwise.
     */
    public int getLevel() {
        if (mSplitBar) {
            int middleValue = (mMinValue + mMaxValue) / 2;
            return (int) ((mValue - middleValue) / mInterval);
        } else {
            return (int) ((mValue - mMinValue) / mInterval);
        }
    }

    public void increase() {
        // The int cast truncates, so with an interval of 2.5 one step from 0 lands on 2.
        mValue = (int) (mValue + mInterval);
        guardValue();
    }

    public void decrease() {
        mValue = (int) (mValue - mInterval);
        guardValue();
    }

    /**
     * return value X
     * @param width total value width
     * @return value x
     */
    public int calculateX(int width) {
        return (int) (width * ((mValue - mMinValue) * 1.0) / (mMaxValue - mMinValue) + 10.0);
    }

    /**
     * Clamps the value back into range after every change and returns false when it had to clamp.
     */
    private boolean guardValue() {
        if (DEBUG) {
            Utils.d(TAG + "guardValue: mValue: " + mValue + " mMaxValue:" + mMaxValue
                    + " mMinValue:" + mMinValue + " mInterval:" + mInterval, DEBUG);
        }

        if (mValue > mMaxValue) {
            mValue = mMaxValue;
            return false;
        }

        if (mValue < mMinValue) {
            mValue = mMinValue;
            return false;
        }

        return true;
    }
}
