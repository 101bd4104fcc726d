/*
 * Supplies paths, shell command prefixes, screen size and OSD calls for one hardware platform
 * behind PlatformDepts. Storage paths are fixed mount points with a vCamMX folder beneath them,
 * and the path checks match by substring. OSD calls are forwarded to methods looked up by name on
 * the MediaRecorder passed as preserve. Each call is a no-op without a recorder, and any
 * reflection failure is logged instead of thrown.
 */
package com.zalvetia.vcammini.system;

import android.media.MediaRecorder;

import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;

class DwinPlatformDeptsImpl implements PlatformDepts {
	
	public String getUpgradeFileFolder() {
		return "/data/data/mx_upgrade";
	}
	
	public File getTimeTrackingFile(String surfix) {
		return null;
	}

	public File getErrorFile() {
		// Returns null unless USB is mounted and its root exists. An existing error file is
		// reused; otherwise it is created as a hidden file.
		if (!USBDriver.getInstance().isMounted()) {
			return null;
		}
		File root = new File(getUsbRootPath());
		if (root.exists()) {
			File errorFile = new File(root, ".mxerror.txt");
			if (errorFile.exists()) {
				return errorFile;
			} else {
				boolean createNewFile;
				try {
					createNewFile = errorFile.createNewFile();
				} catch (Exception e)  {
					e.printStackTrace();
					return null;
				}
				// createNewFile returns false when the file already exists by then, and the method
				// then falls through to null.
				if (createNewFile) {
					return errorFile;
				}
			}
		}
		return null;
	}

	public Class getCameraChipImp() {
		// Returns the class rather than an instance; DwinCameraChipImpl's constructor takes a
		// Camera.
		return DwinCameraChipImpl.class;
	}

	public void set_osd_image(int left, int top, int width, int height, byte[] data, Object preserve) {
		if (preserve == null) {
			return ;
		}
		MediaRecorder mediaRecorder = (MediaRecorder) preserve;
		// Only the size and pixel data are passed, always to layer 0; left and top are not used.
		int layer = 0;
		try {
			Method setOsdMethod = mediaRecorder.getClass().getMethod("setOsd", int.class, int.class, int.class, byte[].class);
			setOsdMethod.invoke(mediaRecorder, layer, width, height, data);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public void set_osd_grid(int padding_h, int padding_v, int row, int col) {
	}

	public void set_osd_cursor_posi(int left, int top, Object preserve) {
		if (preserve == null) {
			return ;
		}
		MediaRecorder mediaRecorder = (MediaRecorder) preserve;
		try {
			Method textLayerSetCursorPosiMethod = mediaRecorder.getClass().getMethod("textlayerSetCursorPosi", int.class, int.class);
			// Position values are passed through unchanged to the recorder's text layer.
			textLayerSetCursorPosiMethod.invoke(mediaRecorder, left, top);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public void set_osd_cursor_data(int width, int height, byte[] rgb, Object preserve) {
		if (preserve == null) {
			return ;
		}
		MediaRecorder mediaRecorder = (MediaRecorder) preserve;
		try {
			Method setCursorMethod = mediaRecorder.getClass().getMethod("textlayerSetCursorData", int.class, int.class, byte[].class);
			setCursorMethod.invoke(mediaRecorder, width, height, rgb);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public void osd_character_append(int left, int top, int width, int height, byte[] rgb, Object preserve) {
		if (preserve == null) {
			return ;
		}
		try {
			MediaRecorder mediaRecorder = (MediaRecorder) preserve;
			Method m = mediaRecorder.getClass().getMethod("textlayerAppend", int.class, int.class, int.class, int.class, byte[].class);
			// Position, size and pixels are passed straight through in the same order.
			m.invoke(mediaRecorder, left, top, width, height, rgb);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public void osd_layer_clear(Object preserve) {
		if (preserve == null) {
			return ;
		}
		try {
			MediaRecorder mediaRecorder = (MediaRecorder) preserve;
			Method m = mediaRecorder.getClass().getMethod("textlayerClear");
			m.invoke(mediaRecorder);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public void osd_delete_last(Object preserve) {
		if (preserve == null) {
			return ;
		}
		try {
			MediaRecorder mediaRecorder = (MediaRecorder) preserve;
			Method m = mediaRecorder.getClass().getMethod("textlayerDelete");
			m.invoke(mediaRecorder);
		} catch (Exception e) {
			Utils.e(e);
		}
	}
	
	public String getUsbRootPath() {
		return "/mnt/udisk1/disk-1";
	}

	public String diskFormatCommand() {
		// The trailing space lets the caller append a device or mount path directly.
		return "busybox mkfs.vfat ";
	}
	
	public String diskUmountCommand() {
		return "busybox umount ";
	}

	public String getSdcardRootPath() {
		return "/mnt/sdcard1";
	}

	public String getUsbPath() {
		// For example "/mnt/udisk1/disk-1/vCamMX".
		return getUsbRootPath() + "/vCamMX";
	}

	public String getSdcardPath() {
		return getSdcardRootPath() + "/vCamMX";
	}
	
	public boolean isUsbPathOrParent(String path) {
		// Any path containing "udisk1" matches, so both the root and anything under it count.
		return path != null && path.contains("udisk1");
	}

	public boolean isSdcardPathOrParent(String path) {
		return path != null && path.contains("sdcard1");
	}
	
	public int get_screen_width() {
		// The screen size is fixed at 800 by 600 on this platform.
		return 800;
	}

	public int get_screen_height() {
		return 600;
	}

    public String getNdCheckPartition() {
        return "/dev/block/ndmisc";
    }

    public boolean isMcuRescueEnabled() {
        return true;
    }

    public String getMcuBootLoaderLineNum() {
        return "74";
    }

    public String getMcuRestLineNum() {
        return "103";
    }

    public void specificInit() {
        
    }

	public File getInternalStorage() {
		return null;
	}

}
