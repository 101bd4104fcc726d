/*
 * An Observer that turns integer flags from an Observable into OS-level actions: Wi-Fi and hotspot
 * setup, Wi-Fi scan and connect, sonde and camera head-light commands, and USB and SD
 * housekeeping. Most handlers are queued on a single-thread executor, so they run one at a time,
 * in submission order, off the notifying thread. The USB and SD checks run directly inside update.
 * Each task reads MachineState when it runs, not when its flag arrives. The connect task reports
 * its result by posting flag 35 or 36 back through machineState.notifyOthers.
 */
package com.zalvetia.vcammini.system;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zalvetia.vcammini.usbserial.ControlProtocal;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class OSFunctionCare implements Observer {
	private static final String LOST_DIR_FOLDER = "LOST.DIR";
	private MachineState machineState = MachineState.getInstance();
	private CameraHeadLight mCameraHeadLight = new CameraHeadLight();

	OSFunctionCare(Context ctx) {
		apManager = new ApManager((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE));
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Any data that is not an Integer throws ClassCastException here, while null is ignored.
		// The checks below are separate ifs, but a given value matches at most one of them.
		Integer flag = (Integer) data;
		if (flag == null) {
			return;
		}
		if (flag == 32) {
			this.submitTask(new Runnable() {
				@Override
				public void run() {
					String tmpSN = machineState.getSN();
					if (tmpSN == null) {
						return;
					}

					tmpSN = tmpSN.trim();

					// The hotspot SSID uses the last 8 characters of the serial number.
					int at = 8;
					{
						// Example: serial "ABC123456789" has 12 characters, so at = 4 and the SSID
						// becomes "vCamMX-23456789". A serial of 8 or fewer characters is used
						// whole.
						if (tmpSN.length() > 8) {
							at = tmpSN.length() - 8;
							tmpSN = tmpSN.substring(at);
						}
					}

					apManager.applyWifiSetting(machineState.isWifiOn(), machineState.isHotspotOn(), "vCamMX-"
							+ tmpSN, machineState.getHotspotPass());
					try {
						// Holds the only worker thread for 5 s, so any task queued behind this one
						// waits at least that long.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			});
		}
		if (flag == 33) {
			singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					apManager.getWifiManager().startScan();
				}
			});
		}

		if (flag == 34) {
			singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					String ssid = machineState.getNormalWifiSSID();
					String password = machineState.getNormalWifiPass();
					String capacity = machineState.getNormalWifiCapacity();
					// A true result from connectTo posts 35 and a false one posts 36.
					if (apManager.connectTo(ssid, password, capacity)) {
						machineState.notifyOthers(35);
					} else {
						machineState.notifyOthers(36);
					}
				}
			});
		}

		// Runs only while the USB driver reports a mounted disk. The recovery file is made
		// writable before deletion so that a read-only flag does not block the delete.
		if ((flag == 54) && (USBDriver.getInstance()).isMounted()) {
			File recoveryFile = new File(MachineState.getPlatformDepts().getUsbRootPath(), "mx_recovery.vxmt");
			if (recoveryFile.exists()) {
				recoveryFile.setWritable(true);
				recoveryFile.delete();
			}
			try {
				Log.d("mount", "usb path: " + MachineState.getPlatformDepts().getUsbRootPath());
				new File(MachineState.getPlatformDepts().getUsbRootPath(), LOST_DIR_FOLDER);
			} catch (Exception e) {
				Log.e("mount", e.getLocalizedMessage(), e);
			}

		}

		if (flag == 61) {
			Log.d("Sdcard", "sd card mounted: " + (SDDriver.getInstance()).isMounted());
			(SDDriver.getInstance()).isMounted();
		}

		if (flag == 38) {
			singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					int sonde = machineState.getCurrentSonde();
					Logger.INSTANCE.logI(Logger.Code.SET_STATE, "sonde: " + sonde);

					// Sonde values 0 to 3 each send one command; any other value sends nothing.
					switch (sonde) {
					case 0:
						machineState.writeToUsb(ControlProtocal.SONDE_OFF);
						break;
					case 1:
						machineState.writeToUsb(ControlProtocal.SONDE_512);
						break;
					case 2:
						machineState.writeToUsb(ControlProtocal.SONDE_640);
						break;
					case 3:
						machineState.writeToUsb(ControlProtocal.SONDE_33K);
						break;
					}
				}
			});
		}

		if (flag == 40) {
			singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					mCameraHeadLight.setLight(machineState.getCameraHeadLight());
				}
			});
		}

		// Runs only while the shutdown counter is shown. It turns the sonde off, sending the
		// command and clearing the stored state, and then sets the head light to 0.
		if (flag == 46 && MachineState.getInstance().getShowShutdownCounter()) {
			singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					if (machineState.sondeEnabled()) {
						machineState.writeToUsb(ControlProtocal.SONDE_OFF);
						machineState.setSonde(false);
					}
					mCameraHeadLight.setLight(0);
				}
			});
		}
	}

	private void submitTask(Runnable t) {
		singleExecutor.submit(t);
	}

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	/**
	 * One core and one maximum thread with an unbounded queue, so submissions are never rejected
	 * for lack of room and run strictly first in, first out.
	 */
	private ExecutorService singleExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
	private ApManager apManager;
}
