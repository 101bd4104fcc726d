/*
 * Records one continuous session as a series of AVI segments, starting a fresh AviContainer
 * whenever the current one reaches the size cap or the configured duration. init stores the
 * recording parameters and opens the first segment. Frames then arrive through a FrameReceiver,
 * which forwards them to the current segment or, when a split is due, hands addContainer to a
 * single background thread. The frame thread, the renewal thread and MachineState notifications
 * all share lastContainer, lastFrameReceiver, startted and paused. end closes the current segment
 * and reports the combined file lists of every segment to the outer callback.
 */
package com.zalvetia.vcammini.filegene;

import com.zalvetia.vcammini.libstream.AvcSession;
import com.zalvetia.vcammini.system.Logger;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
class AviMultiPartContainer implements IMediaContainer, Observer {
	private static final String TAG = "AviMultiPartContainer";
	private static final boolean DEBUG = false;
	
	private static final long MINUTE_MILLIS = 60 * 1000;
	
	/**
	 * 3500 MiB, that is 3,670,016,000 bytes; the L suffix makes the product a long, because
	 * 3500*1024*1024 exceeds Integer.MAX_VALUE.
	 */
	private static final long MAX_SINGLE_FILE_BYTES = 3500L * 1024 * 1024;
	
	private File folder;
	private File backupFolder;
	private int videoWidth;
	private int videoHeight;
	private int videoFrameRate;

	/** 每一个分段的AviContainer都被保存在这里。 */
	private Vector<IMediaContainer> containers = new Vector<IMediaContainer>();
	private RecordingCallback multiContainerCallback;
	private AviContainer.FpsMeasure mFpsMeasure = new AviContainer.FpsMeasure();
	private MachineState machineState = MachineState.getInstance();
	private byte[] spspps;
	
	/**
	 * Registers with the shared MachineState so that its numeric notifications reach update.
	 */
	AviMultiPartContainer() {
		machineState.addObserver(this);
	}
	
	private boolean startted = false;
	private boolean paused = false;
	private AviContainer lastContainer = null;
	/**
	 * Receiver of the current segment; it is nulled while a segment switch is under way and on
	 * end, which makes FrameReceiver drop incoming frames.
	 */
	private AvcSession.StreamDataArrivedCall lastFrameReceiver = null;
	
	
	@Override
	public synchronized void init(
			File root, 
			File backupRoot, 
			int vWidth, 
			int vHeight, 
			int vFrameRate,
			byte[] spspps) 
					throws CannotOpenFileException, NotEnoughSpaceException {
		// A second init while recording is ignored, so parameters cannot change mid-session; a
		// failed init leaves startted false, so the caller may retry.
		if (startted) return ;
		
		Logger.INSTANCE.logI(Logger.Code.RECORD_START, "Avi init: " + vWidth + "x" + vHeight + " @" + vFrameRate);
		folder =  root;
		backupFolder = backupRoot;
		videoWidth = vWidth;
		videoHeight = vHeight;
		videoFrameRate = vFrameRate;
		this.spspps = spspps;
		containers.clear();
		lastContainer = null;
		
		// Called while startted is still false; addContainer lets this through only because
		// lastContainer was just cleared. Its exceptions propagate and skip the started callback.
		addContainer();

		startted = true;
		paused = false;
		if (multiContainerCallback != null) multiContainerCallback.containerStarted();
		Logger.INSTANCE.logI(Logger.Code.RECORD_START);
	}


	@Override
	public synchronized void pause() {
		if (paused) return;

		// With no segment open the call does nothing and paused stays false, so a later resume is
		// also a no-op.
		if (lastContainer != null) {
			lastContainer.pause();
			paused = true;
			if (multiContainerCallback != null) multiContainerCallback.containerPaused();
			Logger.INSTANCE.logI(Logger.Code.RECORD_PAUSE);
		}
	}


	@Override
	public synchronized void resume() {
		if (!paused) return;

		if (lastContainer != null) {
			lastContainer.resume();
			paused = false;
			
			if (multiContainerCallback != null) 
				multiContainerCallback.containerResumed();
			Logger.INSTANCE.logI(Logger.Code.RECORD_RESUME);
		}
	}

	@Override
	public synchronized void end() {
		if (!startted) return;
		startted = false;
		paused = false;
		lastFrameReceiver = null;
		
		// Earlier segments were already ended by addContainer when they were replaced, so only the
		// newest one needs closing here.
		if (containers.size() > 0 && containers.lastElement() != null) {
			Logger.INSTANCE.logI(Logger.Code.RECORD_END);
			IMediaContainer c = containers.lastElement();			
			c.end();
			
			// Defaults to success when lastContainer is null; an error the segment already
			// reported is not reported again.
			boolean stopSuccessful = true;
			boolean stopErrorAlreadyReported = false;
			if (lastContainer != null) {
				stopSuccessful = lastContainer.wasLastStopSuccessful();
				stopErrorAlreadyReported = lastContainer.wasLastStopErrorReported();
			}
			
			if (multiContainerCallback != null) {
				if (stopSuccessful) {
					// The lists cover every segment of the session, not just the last one.
					multiContainerCallback.containerStoped(getRecordFile(),getBackupFile());	
				} else if (stopErrorAlreadyReported == false){
					multiContainerCallback.onWriteFileError();
				}
			}
		}

		// Clearing the folders makes any renewal still queued on the executor return at the first
		// check in addContainer.
		folder = null;
		backupFolder = null;
	}
	
	@Override
	public long getFileSize() {
		// Always 0; size checks read the current segment directly through lastContainer.
		return 0;
	}

	@Override
	public void setCallback(RecordingCallback callback) {
		this.multiContainerCallback = callback;
	}
	
	@Override
	public boolean isStartted() {
		return startted;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}
	
	@Override
	public long getLastDuration() {
		long lastOne = 0;
		
		if (lastContainer != null) {
			lastOne = lastContainer.getLastDuration();
		}
		
		return lastOne;
	}

	@Override
	public List<File> getRecordFile() {
		List<File> rs = new ArrayList<File>(containers.size());
		
		for (IMediaContainer c :  containers) {
			rs.addAll(c.getRecordFile());
		}
		return rs;
	}
	
	@Override
	public List<File> getBackupFile() {
		List<File> rs = new ArrayList<File>(containers.size());
		
		for (IMediaContainer c :  containers) {
			rs.addAll(c.getBackupFile());
		}
		return rs;
	}
	
	@Override
	public AvcSession.StreamDataArrivedCall getFrameReceiver() {
		// Each call returns a new receiver with its own throttle timer; all of them route frames
		// through the same shared lastFrameReceiver.
		return new FrameReceiver();
	}


	@Override
	public void update(Observable observable, Object data) {
		// Storage-full checks only matter while recording; the notification data is cast to an
		// Integer code.
		if (!startted || data == null) return;
		int flag = (Integer)data;
		// 56: USB space full notification
		if (flag == 56) {
			// Recording stops only if the full medium is one that the primary or backup folder
			// lives on.
			if (workingOnUsb() && machineState.isUsbFull()) {
				end();
			}
		}
		
		// 55: SD card space full notification
		if (flag == 55) {
			if (workingOnSdcard() && machineState.isSdcardFull()) {
				end();
				
			}
		}
	}

	/**
	 * True when no segment exists, when the segment reaches MAX_SINGLE_FILE_BYTES, or when a
	 * positive duration limit is reached; for example, with the 15-minute setting a segment at
	 * 900000 ms triggers a split.
	 */
	private boolean newAviCondition() {
		if (lastContainer == null) return true;
		if (lastContainer.getFileSize() >= MAX_SINGLE_FILE_BYTES) return true;

		long duration = recordingDurationLimitMillis();
		if (duration > 0){
			if (lastContainer.getLastDuration() >= duration) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the duration setting to milliseconds: 15 gives 900000, 30 gives 1800000, and both 60
	 * and Unlimited give 3600000, so unlimited recordings still split hourly. Any other value
	 * gives -1, which leaves only the size cap.
	 */
	private long recordingDurationLimitMillis() {
		String dura = machineState.getRecordingDuration();
		if ("15".equals(dura)) {
			return 15 * MINUTE_MILLIS;
		} else if ("30".equals(dura)) {
			return 30 * MINUTE_MILLIS;
		} else if ("60".equals(dura) || "Unlimited".equals(dura)) {
			return 60 * MINUTE_MILLIS;
		}
		
		return -1;
	}

	/**
	 * Synchronized together with init, end, pause and resume, so a switch never interleaves with
	 * them.
	 */
	private synchronized void addContainer() throws CannotOpenFileException, NotEnoughSpaceException {

		if (folder == null) return;
		
		/*
		 *  startted will be set to <false> to stop recording.
		 *  First time creating an Avi container will be out of startted condition, so lastContainer should al-so be checked.
		 */
		if (startted == false && lastContainer != null) return;

		/*
		 *  The last container is no longer started, so its end has already been invoked.
		 */
		if (lastContainer != null && lastContainer.isStartted() == false) return;

		AviContainer newOne = null;
		// The condition is evaluated again under the lock; if it no longer holds, nothing is
		// replaced.
		if (newAviCondition()) {
			newOne = new AviContainer();
			// Each segment reports to a hook that passes on only error events.
			newOne.setCallback(new HookedRecordingCallback());
		}
		
		if (newOne != null) {
			// Cleared first so that frames are not written to a segment that is being ended.
			lastFrameReceiver = null;
			
			if (lastContainer != null) {
				lastContainer.end();
			}
			
			// If this throws, lastContainer still points at the ended segment and
			// lastFrameReceiver stays null, so frames are dropped until the renewal task calls
			// end.
			newOne.init(folder, backupFolder, videoWidth, videoHeight, videoFrameRate,spspps);

			containers.add(newOne);
			
			lastContainer = newOne;
			lastFrameReceiver = newOne.getFrameReceiver();
		}
	}

	class FrameReceiver implements AvcSession.StreamDataArrivedCall {
		/**
		 * Interval of 30000 ms between free-space recalculations.
		 */
		private final long Thirty_Seconds = 30 * 1000;
		private long lastCalculated = 0;
		
		@Override
		public void videoArrived(byte[] data, int dataLen,boolean isKey,boolean isSpp, long timestamp) {
			/* 
			 * lastFrameReceiver/lastContainer is null means NONE file container is available.
			 */
			if (startted == false || paused == true || lastContainer == null|| lastFrameReceiver == null) 
				return;

			// While a split is due, each frame returns here without being written. The renewing
			// flag keeps only one addContainer task queued, and frames keep being dropped until
			// that task installs the new segment.
			if (newAviCondition()) {
				synchronized (AviMultiPartContainer.this) {
					if (renewing) return;
					renewing = true;
				}
				// switch to a new file off the frame delivery thread
				aviRenewExecutor.execute(new Runnable () {
					@Override
					public void run() {
						try {
							addContainer();
						} catch (CannotOpenFileException e) {
							// Any failure to open the next segment stops the whole session.
							end();
							Utils.e(e);
						} catch (NotEnoughSpaceException e) {
							end();
							Utils.e(e);
						} finally{
							synchronized(AviMultiPartContainer.this) {
								// Reset in finally so that a later split can be scheduled even
								// after a failure.
								renewing = false;
							}
						}
					}
				});

			} else {
				AvcSession.StreamDataArrivedCall receiver = lastFrameReceiver;
				if (receiver != null) {
					receiver.videoArrived(data, dataLen, isKey, isSpp, timestamp);
					
					
					// Free space on both media is recomputed at most once per 30 seconds per
					// receiver; lastCalculated starts at 0, so the first forwarded frame triggers
					// it.
					if (System.currentTimeMillis() - lastCalculated > Thirty_Seconds) {
						lastCalculated = System.currentTimeMillis();
						synchronized (calLock) {
							machineState.calcuUsbFree();
							machineState.calcuSdcardFree();
						}
					}
				}
			}
		}

		@Override
		public void audioArrived(byte[] data, int dataLen, boolean isKey,long timestamp) {
			// Audio is not checked against the split condition; it is forwarded whenever a segment
			// receiver exists.
			AvcSession.StreamDataArrivedCall receiver = lastFrameReceiver;
			if (startted == false || paused == true || receiver == null) return;
			receiver.audioArrived(data, dataLen, isKey,timestamp);
		}
		
		private Object calLock = new Object();
	}
	/**
	 * A single thread runs renewals one at a time, in submission order.
	 */
	private Executor aviRenewExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by the outer object's monitor; true while a renewal task is queued or running.
	 */
	private boolean renewing = false;
	
	/**
	 * True if either the primary or the backup folder matches the platform's USB path check.
	 */
	private boolean workingOnUsb() {
		if (folder != null && 
				MachineState.getPlatformDepts().isUsbPathOrParent(folder.getAbsolutePath())) {
			return true;
		}
		if (backupFolder != null && 
				MachineState.getPlatformDepts().isUsbPathOrParent(backupFolder.getAbsolutePath())) {
			return true;
		}
		return false;
	}

	/**
	 * True if either the primary or the backup folder matches the platform's SD card path check.
	 */
	private boolean workingOnSdcard() {
		if (folder != null && 
				MachineState.getPlatformDepts().isSdcardPathOrParent(folder.getAbsolutePath())) {
			return true;
		}
		if (backupFolder != null && 
				MachineState.getPlatformDepts().isSdcardPathOrParent(backupFolder.getAbsolutePath())) {
			return true;
		}
		return false;
	}

	/**
	 * Lifecycle events from each segment are swallowed, so a split does not look like a stop and
	 * restart to the outer callback, which gets those events only from the enclosing class; space,
	 * write and speed problems are forwarded.
	 */
	class HookedRecordingCallback implements RecordingCallback {
		@Override
		public void containerStarted() {
		}

		@Override
		public void containerStoped(List<File> recordFiles, List<File> backupFiles) {
		}
		
		@Override
		public void containerPaused() {
		}

		@Override
		public void containerResumed() {
		}

		@Override
		public void onSpaceFull() {
			if (multiContainerCallback != null) {
				multiContainerCallback.onSpaceFull();
			}
		}
		
		@Override
		public void onWriteFileError() {
			if (multiContainerCallback != null) {
				multiContainerCallback.onWriteFileError();
			}
		}

		@Override
		public void ioTooSlow() {
			if (multiContainerCallback != null) {
				multiContainerCallback.ioTooSlow();
			}
		}
	}


	
}
