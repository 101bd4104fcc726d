/*
 * Contract for a recorder that writes incoming audio and video frames to files. init opens it,
 * frames arrive through the object from getFrameReceiver, and pause, resume and end control it.
 * RecordingCallback reports lifecycle events and storage problems. The interface also holds the
 * frame-type codes and the checked exceptions that init can raise.
 */
package com.zalvetia.vcammini.filegene;

import com.zalvetia.vcammini.libstream.AvcSession;

import java.io.File;
import java.util.List;

public interface IMediaContainer {
	public static final int JNI_NOT_ENOUGH_SPACE = -28;
	
	/**
	 * Codes that tell video frames and audio frames apart.
	 */
	public static final int FRAME_TYPE_VIDEO = 0;
	public static final int FRAME_TYPE_AUDIO = 1; 
	
	/**
	 * In the multi-part container these callbacks can fire from the background renewal thread as
	 * well as from the caller's thread.
	 */
	interface RecordingCallback {
		void containerStarted();
		
		void containerStoped(List<File> recordFiles,List<File> backupFiles);
		
		void containerPaused();
		
		void containerResumed();
		
		/**
		 * Callback invoked when Space Full.
		 */
		void onSpaceFull();
		
		/**
		 * Callback invoked when write file error happens
		 */
		void onWriteFileError();
		
		/**
		 * Callback invoked when the file-write is too slow.
		 */
		void ioTooSlow();
	}
	
	/**
	 * init the media container.
	 * 
	 * @param folder
	 *   实际存储的家目录
	 * @param backupfolder
	 *  备份目录
	 * @param vWidth
	 * @param vHeight
	 * @param vFrameRate
	 * @param spspps
	 * 
	 * @throws CannotOpenFileException
	 * @throws NotEnoughSpaceException 
	 */
	void init(File folder, File backupfolder, int vWidth, int vHeight, int vFrameRate,byte[] spspps) throws CannotOpenFileException,NotEnoughSpaceException;
	
	void pause();

	void resume();
	
	/**
	 * Closes the recording; in the multi-part container it also reports the finished files through
	 * containerStoped.
	 */
	void end();
	
	long getFileSize();
	
	void setCallback(RecordingCallback callback);
	
	boolean isStartted();
	
	boolean isPaused();
	
	long getLastDuration();
	
	public AvcSession.StreamDataArrivedCall getFrameReceiver();
	
	List<File> getRecordFile();
	
	List<File> getBackupFile();
	
	
	@SuppressWarnings("serial")
	public class NotEnoughSpaceException extends Exception {
		public NotEnoughSpaceException(String msg) {
			super(msg);
		}
	}
	
	@SuppressWarnings("serial")
	public class CannotWirteFileException extends Exception {
		public CannotWirteFileException(String msg) {
			super(msg);
		}
	}
	
	@SuppressWarnings("serial")
	public class CannotOpenFileException extends Exception {
		public CannotOpenFileException(String msg) {
			super(msg);
		}
	}
}
