/*
 * Records incoming video and audio frames into one native container file, plus an optional backup
 * file written through a second native slot. FrameReceiverImpl callbacks copy each frame into a
 * bounded in-memory queue, and a low-priority consumer thread drains it. The consumer turns each
 * frame's capture timestamp into a per-track DTS and passes the frame to cwriteFrame. init opens
 * the native slots, picks an unused file name and starts the consumer; end stops the consumer
 * before calling cclose and records whether the stop succeeded. firstKeyFrameTime is shared by all
 * these paths: while it is zero, video is not queued and the queue is not drained, and both pause
 * and end reset it to zero.
 */
package com.zalvetia.vcammini.filegene;

import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.libstream.AvcSession;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * It's suppose you can write only one frame at a time.<br>
 * The status of Avi-object can be: <br>
 * 0. unstarted --> 1 and 2<br>
 * 1. started --> 2 and 4<br>
 * 2. paused --> 3 <br>
 * 3. resumed --> 2<br>
 * 4. ended ->0<br>
 * 
 */
class AviContainer implements IMediaContainer {
	private static boolean DEBUG = false;

	/**
	 * Consulted only in audioArrived, to choose between the real audio and silentSound.
	 */
	private final MachineState machineState = MachineState.getInstance();

	/**
	 * DTS of the last video frame written. It is passed to calcWallClockDts as lastDts so the next
	 * video DTS stays strictly greater; init resets it to 0.
	 */
	private int videoDts;

	private int audioDts;

	private double audioVideoRatio;

	private int videoFrameRate;

	private boolean started = false;

	/**
	 * Capture timestamp of the first key frame seen since init, pause or end. Each of those sets
	 * it to 0, and the next key frame in videoArrived sets it again, so after resume the DTS base
	 * restarts at the new key frame.
	 */
	private long firstKeyFrameTime = 0;

	private boolean paused = false;

	/**
	 * Set by the consumer on any failed write. While it is set, writeFrameWithCache drops new
	 * frames and the consumer discards dequeued ones. init and end clear it.
	 */
	private boolean isFull = false;

	/** Set when writing a frame fails. */
	private volatile boolean writeFailed = false;

	/**
	 * Set together with writeFailed whenever the consumer has fired onSpaceFull or
	 * onWriteFileError; end copies it into lastStopErrorReported.
	 */
	private volatile boolean writeFailureReported = false;

	private volatile boolean lastStopSuccessful = true;

	private volatile boolean lastStopErrorReported = false;

	/**
	 * Return value of the last cclose, kept for end's success check.
	 */
	private volatile int lastCloseResult = 0;
	/**
	 * The primary record file.
	 */
	private File recordFile = null;
	private File recordBackup = null;

	/**
	 * Timestamp of the last video frame written; init resets it to 0.
	 */
	private long videoTimestamp;
	/**
	 * A silent sound.
	 */
	private final byte[] silentSound = new byte[] { (byte) 0xff, (byte) 0xf1, (byte) 0x6c, (byte) 0x40, 1,
			(byte) 0x7f, (byte) 0xfc, 1, 0x18, 0x20, 7 };

	/*
	 * Audio header passed to the native container.
	 */
	private final byte[] amrHeader = new byte[] { 0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a };

	/**
	 * Producer/consumer queue guarded by its own monitor rather than the container's lock, capped
	 * at 4000 entries by writeFrameWithCache.
	 */
	private final LinkedList<Frame> frameCacheList = new LinkedList<Frame>();

	private Thread frameCacheConsumerThread = null;

	/**
	 * Takes cached frames and writes them to the native container.<br>
	 */
	private Runnable frameCacheConsumerRunnable = new Runnable() {
		private static final String TAG = "AviContainer";

		// Poll interval used when there is nothing to write; it also bounds how long
		// killConsumingThread's join can wait.
		private int WAIT_MILISECONDS = 200;

		public void run() {
			try {
				while (!consumerStopped) {
					Frame frame;
					synchronized (frameCacheList) {
						// Frames stay queued while firstKeyFrameTime is zero, so nothing is
						// written before a key frame fixes the DTS base, and nothing is written
						// during pause or after end.
						if ((frameCacheList.isEmpty()) || (firstKeyFrameTime <= 0)) {
							frame = null;
						} else
							frame = frameCacheList.removeFirst();
					}
					// A frame dequeued while isFull is set is dropped, and the thread sleeps.
					if ((frame != null) && (!isFull)) {
						int rs = writeFrameWithoutCahce(frame.data, frame.dataLen, frame.fType, frame.isKey, frame.isSpp, frame.timestamp);
						// JNI_NOT_ENOUGH_SPACE is the same native code that init maps to
						// NotEnoughSpaceException.
						// Either failure branch stops the loop, so the remaining queued frames are
						// never written.
						if (rs == JNI_NOT_ENOUGH_SPACE) {
							Utils.e("no enough space, write rs: " + rs);
							consumerStopped = true;
							isFull = true;
							writeFailed = true;
							writeFailureReported = true;
							if (mCallback != null)
								new Thread() {
									@Override
									public void run() {
										mCallback.onSpaceFull();
									}
								}.start();
						} else if (rs != 0) {
							consumerStopped = true;
							Utils.e("write failed rs: " + rs);
							writeFailed = true;
							writeFailureReported = true;
							if (mCallback != null)
								new Thread() {
									public void run() {
										mCallback.onWriteFileError();
									}
								}.start();
							isFull = true;
						}
					} else {
						Thread.sleep(WAIT_MILISECONDS);
					}
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Writes one frame to the native container.
		 * 
		 * @return the native write result; 0 for audio frames captured before the first key frame.
		 */
		private int writeFrameWithoutCahce(byte[] data, int dataLen, int fType, boolean isKey, boolean isSpp, long timestamp) {
			int dts = -1;
			// Stays -90 for an fType other than 0 or 1, and the consumer treats that as a write
			// failure.
			int rs = -90;
			switch (fType) {
			case FRAME_TYPE_VIDEO:
				dts = calcWallClockDts(timestamp, firstKeyFrameTime, videoFrameRate, videoDts);
				rs = cwriteFrame(data, dataLen, dts, FRAME_TYPE_VIDEO, isKey ? 1 : 0);
				videoDts = dts;
				videoTimestamp = timestamp;
				break;

			case FRAME_TYPE_AUDIO:
				// Audio captured before the key frame is skipped and reports 0, so it counts as
				// success.
				if (timestamp < firstKeyFrameTime)
					return 0;
				dts = calcWallClockDts(timestamp, firstKeyFrameTime, Vars.AUDIO_FRAME_RATE, audioDts);
				rs = cwriteFrame(data, dataLen, dts, FRAME_TYPE_AUDIO, isKey ? 1 : 0);
				audioDts = dts;
				break;
			}
			return rs;
		}

		/**
		 * Convert a capture timestamp (milliseconds) into a DTS.
		 * 
		 * The frame's capture time relative to the first keyframe is mapped onto a DTS axis that runs at the given rate.
		 * 
		 * @param timestamp the timestamp of the frame (ms)
		 * @param baseTime the timestamp of the first keyframe (ms)
		 * @param rate frames per second of the track
		 * @param lastDts the DTS assigned to the previous frame of the same track
		 * @return the DTS this frame should be assigned; always > lastDts unless baseTime is not set
		 */
		private int calcWallClockDts(long timestamp, long baseTime, int rate, int lastDts) {
			// With no base yet, the DTS does not advance and may repeat lastDts.
			if (baseTime <= 0) {
				return lastDts;
			}
			long deltaMs = timestamp - baseTime;
			if (deltaMs < 0) {
				deltaMs = 0;
			}
			// round to the nearest DTS step
			int dts = (int) Math.round((double) rate * deltaMs / 1000.0);
			// keep DTS strictly increasing; if two frames land on the same DTS step, bump by 1
			if (dts <= lastDts) {
				// For example, at rate 30 with base 1000 ms, a frame at 1050 ms gives round(1.5) =
				// 2. The next frame at 1060 ms gives round(1.8) = 2, which is bumped to 3.
				dts = lastDts + 1;
			}
			return dts;
		}
	};

	AviContainer() {
		initTime = System.currentTimeMillis();
	}

	public synchronized void init(File root, File backupRoot, int vWidth, int vHeight, int vFrameRate, byte[] sps)
			throws CannotOpenFileException, NotEnoughSpaceException {
		// Both the constructor and init set initTime, so duration counts from the latest init.
		initTime = System.currentTimeMillis();
		preLastDuration = 0L;
		// Long.MAX_VALUE marks not paused; getPauseDuration checks for it.
		pauseTime = Long.MAX_VALUE;
		recordFile = null;
		recordBackup = null;

		started = false;
		videoFrameRate = vFrameRate;
		audioVideoRatio = Vars.AUDIO_FRAME_RATE * 1.0 / vFrameRate;
		paused = false;
		firstKeyFrameTime = 0;
		videoDts = 0;
		audioDts = 0;
		videoTimestamp = 0L;

		writeFailed = false;
		writeFailureReported = false;
		lastStopSuccessful = true;
		lastStopErrorReported = false;
		lastCloseResult = 0;

		// Joins any previous consumer, so at most one thread drains the shared queue.
		killConsumingThread();

		do {
			try {
				// recordFile is null on the first pass because it was reset above, so only retries
				// sleep one second.
				if (recordFile != null)
					Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			String fileName = MediaGene.newFileName() + ".mp4";
			recordFile = new File(root, fileName);
			if (backupRoot != null)
				recordBackup = new File(backupRoot, fileName);
		} while (recordFile.exists() || ((recordBackup != null) && recordBackup.exists()));
		try {
			init(0, recordFile.getAbsolutePath(), vWidth, vHeight, vFrameRate, sps);
			if (recordBackup != null)
				try {
					// If slot 1 fails, the already open slot 0 is closed with cclose and the
					// exception is rethrown to the outer catch, which deletes both files.
					init(1, recordBackup.getAbsolutePath(), vWidth, vHeight, vFrameRate, sps);
				} catch (NotEnoughSpaceException ex) {
					cclose();
					throw ex;
				} catch (CannotOpenFileException ex) {
					cclose();
					throw ex;
				}
		} catch (NotEnoughSpaceException ex) {
			recordFile.delete();
			if (recordBackup != null)
				recordBackup.delete();
			throw ex;
		} catch (CannotOpenFileException ex) {
			recordFile.delete();
			if (recordBackup != null)
				recordBackup.delete();
			throw ex;
		}
		isFull = false;

		// started is set before the consumer starts and before containerStarted, because the frame
		// receivers check it before queuing.
		started = true;
		consumerStopped = false;
		frameCacheConsumerThread = new Thread(frameCacheConsumerRunnable);
		frameCacheConsumerThread.setPriority(Thread.MIN_PRIORITY);
		frameCacheConsumerThread.start();
		mCallback.containerStarted();
	}

	private void init(int slot, String abName, int vWidth, int vHeight, int vFrameRate, byte[] sps) throws CannotOpenFileException,
			NotEnoughSpaceException {
		Log.d("CameraMode", "Avi Init single: " + vWidth + " x " + vHeight + " @ " + vFrameRate);
		// 0 means success, -28 means no space, and any other value means the file could not be
		// opened.
		int rs = cinit(slot, abName, abName.length(), sps, sps.length, amrHeader, amrHeader.length, vWidth, vHeight, vFrameRate);
		if (rs == JNI_NOT_ENOUGH_SPACE)
			throw new NotEnoughSpaceException("Somthing wrong in c code.");
		else if (rs != 0) {
			Utils.e("rs:" + rs);
			throw new CannotOpenFileException("Somthing wrong in c code.");
		}
	}

	public boolean isStartted() {
		return started;
	}

	public boolean isPaused() {
		return paused;
	}

	public AvcSession.StreamDataArrivedCall getFrameReceiver() {
		return new FrameReceiverImpl();
	}

	private void writeFrameWithCache(byte[] data, int dataLen, int fType, boolean isKey, boolean isSpp, long timestamp) {
		if (isFull)
			return;
		// Copies the whole array rather than only dataLen bytes, so the queued frame does not
		// share the caller's array.
		byte[] _data = new byte[data.length];
		System.arraycopy(data, 0, _data, 0, data.length);
		synchronized (frameCacheList) {
			if (DEBUG) {
				if (frameCacheList.size() > 20)
					Utils.d("frameCacheList.size(): " + frameCacheList.size(), DEBUG);
			}
			// At 4000 queued frames the new frame is dropped and ioTooSlow is called while the
			// list lock is held.
			if (frameCacheList.size() < 4000)
				// stop producing when the cache holds 4000 frames or more.
				frameCacheList.add(new Frame(_data, dataLen, fType, isKey, isSpp, timestamp));
			else
				mCallback.ioTooSlow();
		}
	}

	public synchronized void end() {
		if (!started)
			return;
		// The order matters: clearing firstKeyFrameTime stops draining, the consumer is then
		// joined, and only then is the container closed.
		started = false;

		// used to avoid writing data between frameCacheConsumerThread die and cclose();
		firstKeyFrameTime = 0;
		// shutdown the consuming thread first
		killConsumingThread();
		synchronized (frameCacheList) {
			frameCacheList.clear();
		}
		// must close the container, whether it's paused or not.
		lastCloseResult = cclose();
		// A stop succeeds only if no write failed and cclose returned 0. For example, a -28 write
		// followed by a clean close still counts as failed.
		lastStopSuccessful = !writeFailed && lastCloseResult == 0;
		lastStopErrorReported = writeFailureReported;
		isFull = false;
		if (lastCloseResult != 0)
			Utils.e(new RuntimeException("Something wrong in c code. close result: " + lastCloseResult));
		mCallback.containerStoped(getRecordFile(), getBackupFile());
	}

	boolean wasLastStopSuccessful() {
		return lastStopSuccessful;
	}

	boolean wasLastStopErrorReported() {
		return lastStopErrorReported;
	}

	/**
	 * Uh, just use flag consumerStopped to indicate if the thread is running.
	 */
	private void killConsumingThread() {
		// join returns once the loop sees the flag, after at most one 200 ms sleep or one write in
		// progress.
		consumerStopped = true;
		if (frameCacheConsumerThread != null) {
			try {
				frameCacheConsumerThread.join();
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Utils.e(e);
			}
			frameCacheConsumerThread = null;
		}
	}

	private boolean consumerStopped = false;

	public void pause() {
		if (paused)
			return;
		paused = true;
		// used to avoid writing data when not allowed
		firstKeyFrameTime = 0;

		// Adds the active stretch since the last init or resume. For example, initTime at 10000 ms
		// and a pause at 15000 ms adds 5000 ms.
		preLastDuration += System.currentTimeMillis() - initTime;
		pauseTime = System.currentTimeMillis();
		if (started)
			mCallback.containerPaused();
	}

	public void resume() {
		if (paused) {
			paused = false;
			// Restarts the active stretch. Writing resumes only after the next key frame, since
			// pause cleared firstKeyFrameTime.
			initTime = System.currentTimeMillis();
			pauseTime = Long.MAX_VALUE;
			if (started)
				mCallback.containerResumed();
		}
	}

	///////////////////////////// TIME //////////////////////////////////////

	/**
	 * @return 0 if not started or not paused, otherwise pause duration.
	 */
	public long getPauseDuration() {
		if (!isStartted())
			return 0;
		if (paused && (Long.MAX_VALUE != pauseTime))
			return System.currentTimeMillis() - pauseTime;
		return 0;
	}

	private long initTime;

	private long pauseTime = Long.MAX_VALUE;

	private long preLastDuration = 0L;

	/**
	 * @return 0 if not start; otherwise, the recorded duration, excluding pause durations.
	 */
	public long getLastDuration() {
		if (!isStartted())
			return 0;
		else if (isPaused())
			return preLastDuration;
		// For example, 5000 ms banked plus 2000 ms since resume returns 7000 ms.
		return preLastDuration + System.currentTimeMillis() - initTime;
	}

	public List<File> getRecordFile() {
		// Returns a new list each call, empty if init never chose a file.
		List<File> rs = new ArrayList<File>(1);
		if (recordFile != null)
			rs.add(recordFile);
		return rs;
	}

	public List<File> getBackupFile() {
		List<File> rs = new ArrayList<File>(1);
		if (recordBackup != null)
			rs.add(recordBackup);
		return rs;
	}

	/**
	 * Callbacks for MediaGene.<br>
	 */
	private IMediaContainer.RecordingCallback mCallback = new IMediaContainer.RecordingCallback() {
		// The no-op defaults let every mCallback call skip a null check.
		public void containerStarted() {
		}

		@Override
		public void containerPaused() {

		}

		@Override
		public void containerResumed() {

		}

		public void containerStoped(List<File> record, List<File> backup) {
		}

		public void onSpaceFull() {
		}

		public void onWriteFileError() {
		}

		public void ioTooSlow() {
		}
	};

	public void setCallback(IMediaContainer.RecordingCallback mCallback) {
		// A null argument is ignored and the current callback is kept.
		if (mCallback == null)
			return;
		this.mCallback = mCallback;
	}

	public long getFileSize() {
		// Reports only the primary file's size, not the backup's.
		if (recordFile != null)
			return recordFile.length();
		return 0;
	}

	static class FpsMeasure {
		private int videoFrameSecondCount = 0;
		private int audioFrameSecondCount = 0;
		private long frameRateMeasure = -1;

		/**
		 * The first video call records a start time. Later video calls count frames until more
		 * than 1000 ms have passed, then both counters reset; audio calls count without checking
		 * the time.
		 */
		synchronized void printFrameRate(int fType) {
			if (fType == FRAME_TYPE_VIDEO) {
				if (frameRateMeasure < 0)
					frameRateMeasure = System.currentTimeMillis();
				else {
					if (System.currentTimeMillis() - frameRateMeasure > 1000) {
						videoFrameSecondCount = 0;
						audioFrameSecondCount = 0;
						frameRateMeasure = System.currentTimeMillis();
					} else
						videoFrameSecondCount++;
				}
			} else
				audioFrameSecondCount++;
		}
	}

	/**
	 * slot 0 is the primary file and slot 1 is the backup, as used by init.
	 */
	private native int cinit(int slot, String abName, int abNameLen, byte[] sps, int spsLen, byte[] amrHeader, int headerLen, int vWidth,
			int vHeight, int vFrameRate);

	/**
	 * streamType is 0 for video and 1 for audio, and isKey is passed as 1 or 0.
	 */
	private native int cwriteFrame(byte[] data, int dataLen, int dts, int streamType, int isKey);

	private native int cclose();

	/**
	 * Lives on the container and is not cleared by init, so once set it stays set for later
	 * recordings by this object.
	 */
	private boolean sentSppForWindows = false;

	class FrameReceiverImpl implements AvcSession.StreamDataArrivedCall {
		public void videoArrived(byte[] data, int dataLen, boolean isKey, boolean isSpp, long timestamp) {
			// Only the first SPS/PPS frame is written.
			if ((isSpp) && (sentSppForWindows))
				return;
			if (isSpp) {
				// The SPS frame is queued even before start or the first key frame. It waits in
				// the queue until firstKeyFrameTime is set, and then gets the base DTS.
				writeFrameWithCache(data, dataLen, FRAME_TYPE_VIDEO, isKey, isSpp, timestamp);
				sentSppForWindows = true;
			} else {
				// Only the first key frame after a reset becomes the DTS base; later key frames
				// leave it unchanged.
				if (isKey && firstKeyFrameTime == 0 && !paused)
					firstKeyFrameTime = timestamp;

				if (started && (!paused) && firstKeyFrameTime > 0) {
					writeFrameWithCache(data, dataLen, FRAME_TYPE_VIDEO, isKey, isSpp, timestamp);
				}
			}
		}

		public void audioArrived(byte[] data, int dataLen, boolean isKey, long timestamp) {
			// Unlike video, audio is queued before the first key frame, and the consumer then
			// drops audio older than that frame.
			if (started && (!paused)) {
				boolean debug = false;
				byte[] soundData;
				// write silence unless voice recording is on
				if (!(debug || machineState.isVoiceOver())) {
					// dataLen is replaced too, so the length written matches the silent frame
					// rather than the captured one.
					soundData = silentSound;
					dataLen = silentSound.length;
				} else
					soundData = data;
				writeFrameWithCache(soundData, dataLen, FRAME_TYPE_AUDIO, isKey, false, timestamp);
			}
		}
	}

}
