/*
 * Sets the head light from a 0–10 level. Out-of-range levels are clamped, and the table entry plus
 * 10 goes out as one USB byte: level 3 sends 47, and level 12 sends 109.
 */
package com.zalvetia.vcammini.system;

import com.zalvetia.vcammini.usbserial.ControlProtocal;

class CameraHeadLight {
	static final int[] mLevels = {0, 32, 34, 37, 40, 46, 55, 65, 81, 97, 99};
	
	void setLight(int level) {
		if (level < 0) {
			level = 0;
		}
		if (level > 10) {
			level = 10;
		}
		int modeLevel = ControlProtocal.MIN_LIGHT + mLevels[level]; // the mcu led level sent is from 10 to 109
		byte[] out = new byte[] {(byte) modeLevel};
		MachineState.getInstance().writeToUsb(out);
	}
}
