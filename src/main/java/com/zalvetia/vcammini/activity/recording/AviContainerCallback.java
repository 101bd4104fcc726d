/*
 * Receives lifecycle events from the AVI media container and turns them into MachineState updates,
 * USB control messages and RecordActivity UI on the main thread. On start it restarts a ticker
 * that refreshes the recording time each second, sends RECORD_ON and opens an audio session. On
 * stop it halts the ticker, sends RECORD_OFF, checks free space and renames the files, either
 * after prompting or automatically. A worker thread then waits until the files stop changing, runs
 * sync, validates their structure and reports the result. Space-full and write errors end the
 * container and force the activity to stop recording.
 */
package com.zalvetia.vcammini.activity.recording;

import android.content.Context;
import android.os.Handler;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.UIUtilsActivity;
import com.zalvetia.vcammini.activity.recording.avisession.AccSessionManager;
import com.zalvetia.vcammini.activity.recording.avisession.ISessionManager;
import com.zalvetia.vcammini.filegene.IMediaContainer;
import com.zalvetia.vcammini.filegene.MediaGene;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.system.StorageDriver;
import com.zalvetia.vcammini.usbserial.ControlProtocal;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.util.List;

class AviContainerCallback implements IMediaContainer.RecordingCallback {
	private MachineState mMachineState = MachineState.getInstance();
	private IMediaContainer mediaContainer = MediaGene.getTheAviContainer();
	ISessionManager audioSessionManager;
	private Thread lastTimeUpdateThread;
	private Handler mainHandler;
	/**
	 * Time of the last io-too-slow popup, used to show it at most once every 10 seconds.
	 */
	long lastIoTooSlow = 0l;

	AviContainerCallback(Context ctx) {
		audioSessionManager = new AccSessionManager(ctx);
	}

	/**
	 * Lazily builds a handler on the record activity's main looper and keeps it afterwards. It
	 * returns null while no record activity exists. Synchronized because the worker thread and
	 * callback threads both call it; an NPE from the activity vanishing mid-check is swallowed.
	 */
	private synchronized Handler getMainHandler() {
		try {
			if (mainHandler == null && mMachineState.getRecordActivity() != null) {
				mainHandler = new Handler(mMachineState.getRecordActivity().getMainLooper());
			}
		} catch (NullPointerException npe) {}
		return mainHandler;
	}

	@Override public void containerStarted() {
		mMachineState.setRecordingLastTime(null);
		// Interrupting and joining the old ticker first ensures only one LastTimeUpdateThread ever
		// runs.
		if (lastTimeUpdateThread != null) {
			lastTimeUpdateThread.interrupt();
			try {
				lastTimeUpdateThread.join();
			} catch (InterruptedException e1) {}
		}
		lastTimeUpdateThread = new LastTimeUpdateThread();
		lastTimeUpdateThread.start();
		mMachineState.writeToUsb(ControlProtocal.RECORD_ON);

		RecordActivity act = mMachineState.getRecordActivity();
		// With no record activity, no audio session is created and notifications 57 and 30 are not
		// sent.
		if (act == null) {
			return;
		}
		if (audioSessionManager != null) {
			audioSessionManager.createSession();
		}
		mMachineState.notifyTrack(57);
		mMachineState.broadcastNotification(30);
	}

	@Override public void containerStoped(final List<File> _record, final List<File> _backup) {
		// The ticker is joined before the final time reset, so it cannot write after the reset.
		if (lastTimeUpdateThread != null) {
			lastTimeUpdateThread.interrupt();
			try {
				lastTimeUpdateThread.join();
			} catch (InterruptedException e1) {}
		}

		mMachineState.setRecordingLastTime(null);
		mMachineState.writeToUsb(ControlProtocal.RECORD_OFF);
		mMachineState.setVoiceOver(false);
		mMachineState.notifyTrack(58);
		mMachineState.broadcastNotification(30);

		if (audioSessionManager != null) {
			audioSessionManager.destroySession();
		}
		// With no recorded files, saving is skipped.
		if (_record.size() == 0) {
			return;
		}
		// Saving runs only when powerIntLevel is nonzero and no shutdown counter is shown.
		if ((0 != mMachineState.powerIntLevel) && !mMachineState.getShowShutdownCounter()
				&& getMainHandler() != null) {
			getMainHandler().post(() -> {
				if (mMachineState.getRecordActivity() == null) {
					return;
				}
				// Free space is recalculated first so the full checks reflect the just-closed
				// files.
				mMachineState.calcuUsbFree();
				mMachineState.calcuSdcardFree();
				// The space warning appears only when a full medium is one the recording or backup
				// files live on.
				if ((mMachineState.isUsbFull() && workingOnUsb(_record, _backup)) ||
						(mMachineState.isSdcardFull() && workingOnSdcard(_record, _backup))) {
					mMachineState.getRecordActivity().popupInfoMessage(R.string.sentence_dont_have_enough_space);
				}

				UIUtilsActivity.RenamedCallback callback = new UIUtilsActivity.RenamedCallback() {
					@Override public void renamed(String fileName) {
						// A null or empty name from the rename means it failed, so the failure
						// message is shown instead.
						if (fileName == null || fileName.length() == 0) {
							postSaveFailed();
							return;
						}

						// Waiting up to 2.5 s per file plus sync would block the UI, so
						// verification runs on its own thread.
						new Thread(() -> {
							waitForStorageSettle(_record);
							waitForStorageSettle(_backup);
							forceSync();
							// Both lists must pass; a null or empty list counts as valid.
							final boolean success = filesClosedProperly(_record) && filesClosedProperly(_backup);
							Handler handler = getMainHandler();
							if (handler == null) {
								return;
							}
							handler.post(() -> {
								if (mMachineState.getRecordActivity() == null) {
									return;
								}
								mMachineState.getRecordActivity().hideLoadingWin();
								if (success) {
									mMachineState.getRecordActivity()
										.popupInfoMessage(mMachineState.getRecordActivity()
												.getString(R.string.sentence_file_saved_successfully) + fileName);
								} else {
									mMachineState.getRecordActivity().popupInfoMessage(R.string.write_file_error);
								}
							});
						}).start();
					}
				};
				// The name prompt is used only when renaming is enabled and getUpdateProgress() is
				// negative; otherwise a generated name is applied directly.
				if (mMachineState.isRenameVideo() && mMachineState.getUpdateProgress() < 0) {
					// ask file name
					mMachineState.getRecordActivity().popupInputField(R.string.save_as,
							MediaGene.newFileName(), new UIUtilsActivity.GetValueCallback() {
								@Override public void inputed(String newName) {
									mMachineState.getRecordActivity().renameFiles(_record, _backup, newName,
											callback);
								}});
				} else {
					// auto generate
					mMachineState.getRecordActivity().renameFiles(_record, _backup,
							MediaGene.newFileName(), callback);
				}
			});
		}
	}

	private void postSaveFailed() {
		Handler handler = getMainHandler();
		if (handler == null) {
			return;
		}
		handler.post(() -> {
			if (mMachineState.getRecordActivity() == null) {
				return;
			}
			mMachineState.getRecordActivity().hideLoadingWin();
			mMachineState.getRecordActivity().popupInfoMessage(R.string.write_file_error);
		});
	}

	/**
	 * Returns false on the first null entry or on a file whose MP4 structure fails the check.
	 */
	private boolean filesClosedProperly(List<File> files) {
		if (files == null || files.size() == 0) {
			return true;
		}
		for (File f : files) {
			if (f == null || !StorageDriver.isMp4StructureValid(f)) {
				return false;
			}
		}
		return true;
	}

	private void waitForStorageSettle(List<File> files) {
		if (files == null || files.size() == 0) {
			return;
		}
		for (File f : files) {
			if (f == null) {
				continue;
			}
			waitForFileStable(f, 2500l);
		}
	}

	/**
	 * Polls every 120 ms and returns once size and modification time have matched for three polls
	 * in a row. For example, sizes 100, 200, 200, 200, 200 settle at the fifth sample. A missing
	 * file reads as -1 and never counts as stable, so it waits the full timeout; an interrupt also
	 * ends the wait.
	 */
	private void waitForFileStable(File file, long timeoutMs) {
		long endAt = System.currentTimeMillis() + timeoutMs;
		long prevSize = -1l;
		long prevMtime = -1l;
		int stableRounds = 0;
		while (System.currentTimeMillis() < endAt) {
			long size = file.exists() ? file.length() : -1l;
			long mtime = file.exists() ? file.lastModified() : -1l;
			if (size == prevSize && mtime == prevMtime && size >= 0) {
				stableRounds++;
				if (stableRounds >= 3) {
					return;
				}
			} else {
				stableRounds = 0;
			}
			prevSize = size;
			prevMtime = mtime;
			try {
				Thread.sleep(120l);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the shell sync command and waits for it; any failure is ignored.
	 */
	private void forceSync() {
		try {
			Process p = Runtime.getRuntime().exec("sync");
			p.waitFor();
			p.destroy();
		} catch (Exception e) {}
	}

	@Override public void onSpaceFull() {
		stopRecordingAfterFailure(R.string.space_full);
	}

	@Override public void onWriteFileError() {
		stopRecordingAfterFailure(R.string.write_file_error);
	}

	/**
	 * The container is ended on the calling thread; if no main handler exists, the UI is not
	 * updated.
	 */
	private void stopRecordingAfterFailure(final int messageRes) {
		mediaContainer.end();
		Handler handler = getMainHandler();
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override public void run() {
				RecordActivity act = mMachineState.getRecordActivity();
				if (act == null) {
					return;
				}
				act.forceStopRecord();
				act.popupInfoMessage(messageRes);
			}});
	}

	@Override public void ioTooSlow() {
		// With lastIoTooSlow starting at 0, the first call always shows the popup; calls within
		// 10,000 ms after that are dropped.
		if (System.currentTimeMillis() - lastIoTooSlow > 10000l) {
			lastIoTooSlow = System.currentTimeMillis();
			Handler handler = getMainHandler();
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override public void run() {
					RecordActivity act = mMachineState.getRecordActivity();
					if (act != null) {
						act.popupInfoMessage(R.string.io_too_slow);
					}
				}});
		}
	}

	@Override public void containerPaused() {
		mMachineState.setRecordingLastTime(null);
	}

	@Override public void containerResumed() {
		mMachineState.setRecordingLastTime(null);
	}

	/**
	 * An empty primary list returns false without checking backups; a nonempty one requires
	 * files_backup to be non-null because it is iterated.
	 */
	private boolean workingOnUsb(List<File> files, List<File> files_backup) {
		if (files == null || files.size() == 0) {
			return false;
		}
		for (File f : files) {
			if (f != null && MachineState.getPlatformDepts().isUsbPathOrParent(f.getAbsolutePath())) {
				return true;
			}
		}
		for (File f : files_backup) {
			if (f != null && MachineState.getPlatformDepts().isUsbPathOrParent(f.getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}

	private boolean workingOnSdcard(List<File> files, List<File> files_backup) {
		if (files == null || files.size() == 0) {
			return false;
		}
		for (File f : files) {
			if (f != null && MachineState.getPlatformDepts().isSdcardPathOrParent(f.getAbsolutePath())) {
				return true;
			}
		}
		for (File f : files_backup) {
			if (f != null && MachineState.getPlatformDepts().isSdcardPathOrParent(f.getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refreshes the recording time once a second until interrupted. An interrupt ends it quietly
	 * and other exceptions are logged. On exit it does one more refresh only when powerIntLevel is
	 * 1.
	 */
	class LastTimeUpdateThread extends Thread {
		@Override public void run() {
			try {
				while (true) {
					mMachineState.setRecordingLastTime(null);
					sleep(1000l);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Utils.e(e);
			} finally {
				if (1 == mMachineState.powerIntLevel) {
					mMachineState.setRecordingLastTime(null);
				}
			}
		}
	}
}
