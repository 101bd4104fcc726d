/*
 * Controls a video decoder chip through a register method looked up by name on the Camera object.
 * Picture settings are clamped, shifted into one byte and OR-ed into a register address, then
 * written in one call; reads call the same method in get mode. Construction starts a background
 * thread. Every 500 ms it polls video presence and NTSC state and asks the OSD state to refresh
 * its text overlay mode.
 */
package com.zalvetia.vcammini.system;

import android.hardware.Camera;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.utils.Utils;

import java.lang.reflect.Method;

import kotlin.Pair;

class DwinCameraChipImpl extends CameraChip {
	private final MachineState machineState = MachineState.getInstance();
	private Camera mCamera;
	
	public DwinCameraChipImpl(final Camera camera) {
		reset(camera);
	}
	
	public void changeCamera(final Camera camera) {
		if (camera != null) {
			mCamera = camera;
		}
	}
	
	public Vars.CAMERA_MODE getCameraMode() {
		return Vars.CAMERA_MODE.NONE;
	}
	
	public synchronized void setBrightness(final int brightness) {
		// Brightness is sent as a signed byte; contrast, hue and saturation are sent as an offset
		// value. All of them accept -120..120.
		setRegistorValue(brightness, 120, 0x1000, VALUE_SPREAD_STYLE_SPLIT);
	}
	
	public void setSharpness(final int sharpness) {
	}
	
	public synchronized void setContrast(final int contrast) {
		setRegistorValue(contrast, 120, 0x1100, VALUE_SPREAD_STYLE_WHOLE);
	}

	public synchronized void setHue(final int hue) {
		setRegistorValue(hue, 120, 0x1400, VALUE_SPREAD_STYLE_WHOLE);
	}
	
	public synchronized void setSatu(final int staturation) {
		setRegistorValue(staturation, 120, 0x1300, VALUE_SPREAD_STYLE_WHOLE);
	}
	
	public boolean isNTSC() {
		// A failed read returns 0, which counts as NTSC here.
		int rs = readRawRegister(0x1c00);

		if(rs == 0x100 || rs == 0x0) {
			return true;
		} else  {
			// Other values use bits 4–6 as a standard code. For example, 0x30 gives 3 and returns
			// true, while 0x20 gives 2 and returns false.
			rs = (rs >> 4) & 0x7;
			return rs == 0x0 || rs == 0x3;
		}
	}
	
	public boolean isSD() {
		return true;
	}
	
	public boolean isHD() {
		return false;
	}
	
	/**
	 * mStateChangeDetectRunnable is a field initializer, and Java runs those before the
	 * constructor body, so the runnable exists when reset starts the thread.
	 */
	private void reset(final Camera pCamera) {
		if (pCamera != null) {
			mCamera = pCamera;
		}

		startStateChangeDetectThread();
	}
	
	/**
	 * Example: -5 in SPLIT style becomes 251, so register 0x1000 is sent as 0x10FB. In WHOLE style
	 * 0 becomes 127 and 120 becomes 247, so the value always fits in the low byte.
	 */
	private void setRegistorValue(int userInput, int range, int register, int spread_style) {
		if (userInput > range) {
			userInput = range;
		}
		if (userInput < -range) {
			userInput = -range;
		}
		int value = userInput;
		switch (spread_style) {
			case VALUE_SPREAD_STYLE_SPLIT:
				value = value >= 0 ? value : (value + 256); 
				break;
			case VALUE_SPREAD_STYLE_WHOLE:
				value += 127;
				break;
			default:
				break;
		}
		setRawRegistor(register, value);
	}

	private void setRawRegistor(final int registor, final int value) {
		// The address holds the high bits and the value the low byte, so value must stay below 256
		// or it corrupts the address.
		int modelLevel = registor | value;
		try {
			Method m = mCamera.getClass().getMethod(REG_METHOD_NAME, int.class, int.class);
            m.invoke(mCamera, SET_MODE, modelLevel);

            // Every write blocks the caller for 100 ms, and the synchronized setters hold the lock
            // through it.
            Thread.sleep(100);
		} catch (Exception e) {
			Utils.e(e);
		}
	}
	
	private int readRawRegister(final int registor) {
		try {
			Method m = mCamera.getClass().getMethod(REG_METHOD_NAME, int.class, int.class);
			return (Integer) m.invoke(mCamera, GET_MODE, registor);
		} catch (Exception e) {
			Utils.e(e);
		}
		return 0;
	}
	
	private int readRegisterValue(final int addr) {
        
        int currValue = readRawRegister(addr);
        if (currValue >= 128) {
            currValue -= 256;
        }
        
        return currValue;
    }

	/**
	 * (Re)starts the thread that polls the video and NTSC state of the chip
	 * and updates the text overlay mode of the OSD state.
	 */
	private void startStateChangeDetectThread() {
		// Interrupting the old thread ends its loop at its next sleep, so a restart does not leave
		// two pollers running.
		if (mStateChangeDetectThread != null) {
			mStateChangeDetectThread.interrupt();
		}
		mStateChangeDetectThread = new Thread(mStateChangeDetectRunnable);
		mStateChangeDetectThread.start();
	}
	
	public boolean hasVideo() {

		int rs = readRawRegister(0x100);

		// These raw values mean no video. Otherwise any bit from 7 upward also means no video:
		// 0x45 has video, 0x90 does not.
		if (rs == 0x88 || rs == 0x100 || rs == 0) {
			return false;
		} else {
			return (rs >> 7) == 0;
		}
	}

	public Vars.CAMERA_MODE getCameraModeCached() {
		return null;
	}

	public Pair<Vars.CAMERA_MODE, Vars.CAMERA_MODE> checkCameraMode() {
		return null;
	}

	public void clearRegAfterNoVideo() {
	}
	
	private Runnable mStateChangeDetectRunnable = new Runnable() {
		
		public void run() {

			// Interruption is the normal stop signal and ends the loop without logging. Any other
			// exception is logged and also ends polling.
			try {
				while (true) {
					Thread.sleep(LOOP_INTERVAL);
					Boolean _hasVideo = hasVideo();
					Boolean _isNtsc = isNTSC();

					if (_hasVideo == null || _isNtsc == null) {
						Thread.sleep(50);
						continue;
					}
					machineState.getOsdState().updateTextOverlayMode();
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Utils.e(e);
			}
		}
	};

	private Thread mStateChangeDetectThread;

	private static final int VALUE_SPREAD_STYLE_SPLIT = 0;
	private static final int VALUE_SPREAD_STYLE_WHOLE = 1;
	private static final int LOOP_INTERVAL = 500;
	private static final int SET_MODE = 15;
	private static final int GET_MODE = 16;
	private static final String REG_METHOD_NAME = "set_tw9900_reg";
}
