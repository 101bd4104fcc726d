/*
 * Displays one image file, whose path arrives in the launching intent, full screen, and labels the
 * status bar with the file name and either the USB or SD card storage. While started it observes
 * MachineState and closes itself on some notifications. Notification 20 always closes the view.
 * Notifications 61 and 54 close it only when the storage holding the file is no longer mounted.
 */
package com.zalvetia.vcammini.activity.play;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.UIUtilsActivity;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.SDDriver;
import com.zalvetia.vcammini.system.USBDriver;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class ViewActivity extends UIUtilsActivity implements Observer {

	public static final String FILEPATH = "viewactivity_filepath";

	private String filePath;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view);
		ImageView imgView = (ImageView) findViewById(R.id.act_image_view);
		// The intent must carry the FILEPATH extra; its toString value is used as the path and
		// kept for the mount checks in update.
		filePath = getIntent().getSerializableExtra(FILEPATH).toString();
		// createFromPath yields null when the file cannot be decoded, which leaves the view empty
		// rather than failing.
		imgView.setImageDrawable(Drawable.createFromPath(filePath));
		
		// update status info
		if (MachineState.getPlatformDepts().isUsbPathOrParent(filePath)) {
			statusSetLabel(R.drawable.icon_status_storage, R.string.usb, new File(filePath).getName());
		} else {
			statusSetLabel(R.drawable.icon_status_storage, R.string.sdcard, new File(filePath).getName());
		}
	}
	
	@Override public void onStart() {
		super.onStart();
		// Observation is tied to onStart/onStop so notifications never reach a stopped activity.
		machineState.addObserver(this);
	}

	@Override public void onStop() {
		machineState.deleteObserver(this);
		super.onStop();
	}

	@Override protected void setupSixButtons() {
	}

	@Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BREAK:
		case KeyEvent.KEYCODE_INSERT:
			// The first press dismisses an open info message; only a press with no message open
			// leaves the viewer.
			if (isInfoMessageVisible()) {
				hideInfoMessage();
			} else {
				this.finish();
			}
			return true;
		}

		// Other keys go to the base class, but the event is always reported as consumed.
		super.onKeyDown(keyCode, event);
		return true;
	}

	/** Handle notifications from the machine state. */
	@Override public void update(Observable observable, Object data) {
		if (data == null) {
			return;
		}
		// Non-null data is assumed to be an Integer.
		Integer notify = (Integer) data;

		if (notify == 20) {
			finish();
			return;
		}

		// Each unmount check applies only when the file's path is on that storage.
		if (notify == 61 && MachineState.getPlatformDepts().isSdcardPathOrParent(filePath)) {
			if (!SDDriver.getInstance().isMounted()) {
				finish();
			}
		}
		if (notify == 54 && MachineState.getPlatformDepts().isUsbPathOrParent(filePath)) {
			if (!USBDriver.getInstance().isMounted()) {
				finish();
			}
		}
	}
}
