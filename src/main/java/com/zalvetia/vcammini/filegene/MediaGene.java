/*
 * Supplies the single shared multi-part AVI recorder, chooses the storage roots that recordings go
 * to, and builds time-based file names. getTheAviContainer lazily creates one
 * AviMultiPartContainer for the whole process. getSaveRoots decides the primary and backup roots
 * from the USB and SD card availability reported by MachineState.
 */
package com.zalvetia.vcammini.filegene;

import com.zalvetia.vcammini.system.MachineState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Media container factory.
 * <p>
 * Used to generate {@link IMediaContainer} instance.
 * @see AviContainer
 */
public class MediaGene {
	private static final MachineState machineState = MachineState.getInstance();
	
	private static AviMultiPartContainer instance = null;
	private static final SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",Locale.US);
	
	/**
	 * Lazy creation under a class lock yields one instance even when called from several threads;
	 * the lock is AviContainer.class, not this class.
	 */
	public static IMediaContainer getTheAviContainer() {
		synchronized (AviContainer.class) {
			if (instance == null) {
				instance = new AviMultiPartContainer();
			}
		}
		return instance;
	}
	
	/**
	 * Gets the roots we save video files in.
	 * <p>
	 * The length of the returned file list may be zero, one or two, decided by what storages are available.
	 * <p>
	 * If it returns two files, just as {@code [usb, sdcard]},
	 *  the first one is the USB root and the second one is the sdcard root used for backup.
	 * <p/>
	 * Directories are created if they don't already exist. 
	 * @return
	 *  the save roots, empty if no storage is available.
	 */
	public static List<File> getSaveRoots() {
		List<File> files = new ArrayList<File>(2);
		
		if (machineState.isUsbAvailable()) {
			files.add(new File(MachineState.getPlatformDepts().getUsbPath()));
		}
		
		final File sdcardFileRoot = new File(MachineState.getPlatformDepts().getSdcardPath());
		// With no USB but an SD card present, the result is [sdcard]. Otherwise the SD root is
		// added only when canBackup is true: USB with backup gives [usb, sdcard], USB alone gives
		// [usb], and with neither medium available the result depends only on canBackup.
		if (!machineState.isUsbAvailable() && machineState.isSdcardAvailable()) {
			files.add(sdcardFileRoot);
		} else {
			if (machineState.canBackup()) {
				files.add(sdcardFileRoot);
			}
		}
		
		for (File root : files){
			if (!root.exists()) {
				root.mkdirs();
			}
		}
		
		return files;
	}
	
	/**
	 * Generates a new file name from the current time with format:
	 * <p>
	 * yyyy_MM_dd_HH_mm_ss <br/>
	 * all-lower case, without extension
	 * @return
	 *  A non-null file name.
	 */
	public static String newFileName() {
		// The pattern yields only digits and underscores, so lowercasing and extension removal
		// leave the formatted time unchanged; with one-second resolution, two calls within the
		// same second return the same name.
		return FilenameUtils.removeExtension(fileFormat.format(new Date()).toLowerCase());
	}
}
