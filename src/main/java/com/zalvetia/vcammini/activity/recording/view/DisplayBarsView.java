/*
 * Builds, once, a vertical stack of parameter bars and routes navigation and value changes to the
 * current one. Each bar's callback stores its value in MachineState and applies it in one of three
 * places: the GL renderer (brightness, hue, saturation), the camera chip by reflection (contrast,
 * sharpness) or the screen backlight. Renderer changes apply only after setSurfaceRender, and chip
 * changes only after setCameraChip. refresh resyncs every bar with its setting and resets focus to
 * the first bar; it runs after createViews and whenever the observable sends event 52.
 */
package com.zalvetia.vcammini.activity.recording.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvetia.vcam.shared.media.gles.GLSurfaceRenderer;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.system.CameraChip;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * display parameter setting bars, including:
 * brightness;contrast;hue;saturation;sharpness;backlight.
 */
public class DisplayBarsView extends FrameLayout implements Observer {
    private static final boolean DEBUG = true;
    private MachineState machineState = MachineState.getInstance();
    // all bars which below to this view.
    private ArrayList<DisplayParamBarView> theBars = new ArrayList<>();
    /**
     * Bar that receives increase and decrease; null only until the first refresh, or for good when
     * the list is empty.
     */
    private DisplayParamBarView currentBar;
    private CameraChip cameraChip;
    private GLSurfaceRenderer surfaceRender;
    private boolean created = false;

    public DisplayBarsView(Context context) {
        super(context);
    }

    public DisplayBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayBarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCameraChip(CameraChip cameraChip) {
        this.cameraChip = cameraChip;
    }

    public void setSurfaceRender(GLSurfaceRenderer mSurfaceRenderer) {
        this.surfaceRender = mSurfaceRenderer;
    }

    // bar whose value is stored and applied through the named setter/getter methods, looked up by reflection
    private void addBar(final String setSettingMethod, final String setCameraMethod, final String getSettingMethod, int bgType, int max, int min, int levels, int txtRes, boolean splitBar) {
        final Context context = getContext();
        theBars.add(new DisplayParamBarView(context, new DisplayParamBarView.ValueChange() {
            @Override
            public void setValue(int value) {
                try {
                    Log.d("CameraParams", "setValue: " + value + ", cameraChip: " + cameraChip);
                    // With no camera chip set yet, neither the stored setting nor the camera
                    // changes, and the value is dropped without a log of it.
                    if (cameraChip != null) {
                        // Names are looked up with getMethod, so each must be a public method of
                        // the runtime class taking one int. A wrong name throws, and the exception
                        // is only logged.
                        machineState.getClass().getMethod(setSettingMethod, int.class).invoke(machineState, value);
                        cameraChip.getClass().getMethod(setCameraMethod, int.class).invoke(cameraChip, value);
                        Log.d("CameraParams", setCameraMethod + ": " + value);
                    }
                } catch (Exception e) {
                    Utils.e(e);
                }
            }

            @Override
            public int getValue() {
                try {
                    // The getter must return an Integer; any failure reads as 0.
                    return (Integer) machineState.getClass().getMethod(getSettingMethod).invoke(machineState);
                } catch (Exception e) {
                    Utils.e(e);
                    return 0;
                }
            }
        }, bgType, max, min, levels, txtRes, splitBar));
    }

    // initiate, just run for one time.
    public void createViews() {
        // A second call returns at once, so bars are never added twice to the list or the layout.
        if (created) {
            return;
        }
        created = true;
        // Arguments after the callback are background type, max, min, levels, label and
        // split flag; for brightness the range is -5 to 5 in 10 levels.
        theBars.add(new DisplayParamBarView(getContext(), new DisplayParamBarView.ValueChange() {
            @Override
            public void setValue(int value) {
                machineState.setDisplayLuminance(value);
                if (surfaceRender != null)
                    surfaceRender.setLuminance(value);
            }

            @Override
            public int getValue() {
                return machineState.getDisplayLuminance();
            }
        }, 3, 5, -5, 10, R.string.brightness, true));
        addBar("setCameraContrast", "setContrast", "getCameraContrast", 3, 10, -10, 20, R.string.contrast, true);
        theBars.add(new DisplayParamBarView(getContext(), new DisplayParamBarView.ValueChange() {
            @Override
            public void setValue(int value) {
                machineState.setDisplayHue(value);
                if (surfaceRender != null)
                    surfaceRender.setHue(value);
            }

            @Override
            public int getValue() {
                return machineState.getDisplayHue();
            }
        }, 1, 20, -20, 40, R.string.hue, true));
        theBars.add(new DisplayParamBarView(getContext(), new DisplayParamBarView.ValueChange() {
            @Override
            public void setValue(int value) {
                machineState.setDisplaySaturation(value);
                if (surfaceRender != null)
                    surfaceRender.setSaturation(value);
            }

            @Override
            public int getValue() {
                return machineState.getDisplaySaturation();
            }
        }, 2, 10, -10, 20, R.string.saturation, true));

        addBar("setCameraSharpness", "setSharpness", "getCameraSharpness",
                3, 15, 0, 15, R.string.sharpness, false);
        // screen backlight bar
        theBars.add(new DisplayParamBarView(getContext(), new DisplayParamBarView.ValueChange() {
            @Override
            public void setValue(int value) {
                // The backlight bar runs from 12 to 252 with a difference argument of 6. Its
                // changes go to MachineState and the device power level rather than to the
                // renderer or the chip.
                Utils.d("display parameter bar view, value: " + value, true);
                machineState.setScreenBacklight(value);
                //系统调节背光方法
                Utils.changeDevicePowerLevel(getContext(), value);
            }

            @Override
            public int getValue() {
                int valueInSetting = machineState.getScreenBacklight();
                Utils.d("display parameter bar view, value: " + valueInSetting, true);
                return valueInSetting;
            }
        }, 3, 252, 12, 6, R.string.back_light, false));

        // create a linear and add views to it
        LinearLayout theLinear = new LinearLayout(getContext());
        theLinear.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        theLinear.setOrientation(LinearLayout.VERTICAL);
        addView(theLinear);
        for (DisplayParamBarView bar : theBars) {
            theLinear.addView(bar);
        }
        // Leaves the first bar focused and every bar synced with its stored setting.
        refresh();
    }

    // call when any setting changes.
    public void refresh() {
        // Clearing the current bar makes movePrevious pick index 0, so focus always returns to the
        // first bar.
        currentBar = null;
        movePrevious();
        for (DisplayParamBarView bar : theBars) {
            // init reads each stored value and writes it back through the callback, so
            // camera-backed bars reapply their value to the chip when one is set.
            bar.init();
            bar.invalidate();
        }
    }

    public void focusCurrentLine() {
        if (currentBar != null) {
            // Asks for focus both ways, since the bars are focusable with and without touch mode.
            currentBar.requestFocusFromTouch();
            currentBar.requestFocus();
        }
    }

    public void movePrevious() {
        try {
            if (currentBar == null)
                currentBar = theBars.get(0);
            else {
                // At the first bar this asks for index -1, which throws and is caught below. The
                // current bar and focus then stay as they were, and an empty list leaves
                // currentBar null.
                currentBar = theBars.get(theBars.indexOf(currentBar) - 1);
                if (currentBar == null) {
                    currentBar = theBars.get(0);
                }
            }
            focusCurrentLine();
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public void moveNext() {
        try {
            if (currentBar == null)
                currentBar = theBars.get(0);
            else {
                // Past the last bar, get throws and the exception is caught, so the selection
                // stays on the last bar.
                currentBar = theBars.get(theBars.indexOf(currentBar) + 1);
                if (currentBar == null) {
                    currentBar = theBars.get(theBars.size() - 1);
                }
            }
            focusCurrentLine();
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public void decrease() {
        if (currentBar == null)
            return;
        currentBar.decrease();
    }

    public void increase() {
        if (currentBar == null)
            return;
        currentBar.increase();
    }

    @Override
    public void update(Observable arg0, Object data) {
        // The event payload must be an Integer; null is ignored and only code 52 triggers a
        // refresh.
        final Integer eventFlag = (Integer) data;
        if (eventFlag == null) {
            return;
        }
        if (eventFlag == 52) {
            refresh();
        }
    }

}
