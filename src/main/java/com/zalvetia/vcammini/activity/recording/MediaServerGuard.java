/*
 * A thread holding a RecordActivity and a stop flag; signalStop sets the flag and interrupts the
 * thread.
 */
package com.zalvetia.vcammini.activity.recording;

import com.zalvetia.vcammini.utils.Utils;

public class MediaServerGuard extends Thread {
	private RecordActivity mAct;
	private static final boolean DEBUG = false;
	private boolean mStopped = false;
	private Integer mPid = null;

	public MediaServerGuard(RecordActivity act) {
		mAct = act;
	}

	public void signalStop() {
		mStopped = true;
		// Any exception from interrupt is ignored.
		try {
			this.interrupt();
		} catch (Exception ignore) {}
	}

	@Override public void run() {
	}

	/**
	 * Sets the stop flag and, when an activity is held, logs and posts a task to its UI thread.
	 */
	private void recover() {
		mStopped = true;
		if (mAct != null) {
			Utils.d("About to recreate record act.", false);
			mAct.runOnUiThread(new Runnable() {
				@Override public void run() {
				}
			});
		}
	}
}
