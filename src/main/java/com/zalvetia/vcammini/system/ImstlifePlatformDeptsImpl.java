package com.zalvetia.vcammini.system;

import android.util.Log;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

class ImstlifePlatformDeptsImpl implements PlatformDepts {

	/**
	 * Opened by the first UDP send and reused after that.
	 */
	private DatagramSocket mUdpSocket = null;
	/**
	 * Paired with mOutputStream: both are set together and cleared together by releaseOSDSocket.
	 */
	private Socket mClientSocket = null;
	private OutputStream mOutputStream = null;


	private static ImstlifePlatformDeptsImpl instance;

	private ImstlifePlatformDeptsImpl() {
	}

	public static ImstlifePlatformDeptsImpl getInstance() {
		// The instance is created on the first call, with no locking around the check.
		if (instance == null) {
			instance = new ImstlifePlatformDeptsImpl();
		}
		return instance;
	}

	public String getUpgradeFileFolder() {
		return "/mnt/internal_sd/updates";
	}
	
	public File getTimeTrackingFile(String surfix) {
	    // A null suffix gives plain "timeTracking". The file is created if missing, and null is
	    // returned if creation throws.
	    if (surfix == null) {
	        surfix = "";
	    }
	    File internelStorage = getInternalStorage();
	    if (internelStorage != null) {
	        File timeTracker = new File(internelStorage, "timeTracking" + surfix);
            if (!timeTracker.exists()) {
                try {
                    timeTracker.createNewFile();
                } catch (IOException e) {
                    return null;
                }
            }
            return timeTracker;
	    }
	    
		return null;
	}
	
    public File getErrorFile() {
		// Returns null unless the SD card is mounted and its root exists. An existing "error.log"
		// is reused or else created.
		SDDriver sdDrive = SDDriver.getInstance();
		if (!sdDrive.isMounted()) {
			return null;
		}
		File root = new File(getSdcardRootPath());
		if (root.exists()) {
			File errorFile = new File(root, "error.log");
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

				if (createNewFile) {
					return errorFile;
				}
				
			}
		}
		return null;
	}

	public Class getCameraChipImp() {
		return ImstlifeCameraChipImpl.class;
	}

	public String getUsbRootPath() {
		return "/mnt/usb_storage";
	}

	public String diskFormatCommand() {
		return "busybox mkfs.vfat ";
	}

	public String diskUmountCommand() {
		return "umount ";
	}

	public String getSdcardRootPath() {
		return "/mnt/external_sd";
	}

	public String getUsbPath() {
		return getUsbRootPath() + "/vCamMX";
	}

	public String getSdcardPath() {
		return getSdcardRootPath() + "/vCamMX";
	}

	public boolean isUsbPathOrParent(String path) {
		// Matches the substring "mnt/usb_storage", so the root and anything under it count.
		return path != null && path.contains("mnt/usb_storage");
	}

	public boolean isSdcardPathOrParent(String path) {
		return path != null && path.contains("mnt/external_sd");
	}

	public String getNdCheckPartition() {
		return null;
	}

	public boolean isMcuRescueEnabled() {
		return true;
	}

	public String getMcuBootLoaderLineNum() {
		return "86";
	}

	public String getMcuRestLineNum() {
		return "87";
	}

	// preserve is MediaRecorder for dwin platform, but is unused
	// for Imstlife platform
	public void set_osd_grid(int padding_h, int padding_v, int row, int col) {
		// Sends 17 bytes: type 2 at offset 0, then four ints at offsets 1, 5, 9 and 13.
		// asIntBuffer starts its view at the byte buffer's position, which is just after the type
		// byte.
		ByteBuffer bb = ByteBuffer.allocate(17).order(ByteOrder.BIG_ENDIAN);
		bb.put((byte) 2);
		IntBuffer bbi = bb.asIntBuffer();
		bbi.put(padding_h);
		bbi.put(padding_v);
		bbi.put(row);
		bbi.put(col);
	    send_udp_pack(bb.array(), 17);
	}

	public void set_osd_cursor_posi(int left, int top, Object preserve) {
		// Sends 9 bytes: type 3, then left and top at offsets 1 and 5.
		ByteBuffer bb = ByteBuffer.allocate(9);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put((byte) 3);
		IntBuffer inbb = bb.asIntBuffer();
		inbb.put(left).put(top);
	    send_udp_pack(bb.array(), 9);
	}

	public void set_osd_cursor_data(int width, int height, byte[] rgb, Object preserve) {
		// Cursor pixels go over TCP as type 2 with a zero position.
		send_osd_data(2, 0, 0, width, height, rgb);
	}

	public void osd_character_append(int left, int top, int width, int height, byte[] rgb, Object preserve) {
		send_osd_data(1, left, top, width, height, rgb);
	}

	public void osd_layer_clear(Object preserve) {
		// Single-byte commands: 4 clears the layer and 1 deletes the last character.
		send_udp_pack(new byte[] {4}, 1);
	}

	public void osd_delete_last(Object preserve) {
		send_udp_pack(new byte[] {1}, 1);
	}

	public int get_screen_width() {
		return 800;
	}

	public int get_screen_height() {
		return 600;
	}

	public void specificInit() {
		// Runs once and waits for the process. The process is destroyed afterwards even if waitFor
		// threw.
		String[] command = {Vars.SU_COMMAND, "-c", "echo 2 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode"};
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(command);
			p.waitFor();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (p != null) {
			p.destroy();
		}
	}

	public File getInternalStorage() {
		return new File("/mnt/internal_sd");
	}
	
	public void set_osd_image(int left, int top, int width, int height, byte[] data, Object preserve) {
		// Images go over TCP as type 3, with left and top as the position.
		send_osd_data(3, left, top, width, height, data);
	}
	
	private static final String TAG = "ImstlifePlat";
	private static final String OSD_SERVER_IP = "127.0.0.1";
	private static final int OSD_SERVER_PORT = 8081;

	private synchronized void send_udp_pack(final byte[] data, int len) {
		// If the socket cannot be created, this packet is dropped and creation is retried on the
		// next call.
		if (mUdpSocket == null) {
			try {
				mUdpSocket = new DatagramSocket();
			} catch (Exception e) {
				mUdpSocket = null;
				Utils.e(e);
				return;
			}
		}

		try {
			// Only the first len bytes are sent. The host is a literal address, so no name lookup
			// is needed.
			DatagramPacket packet = new DatagramPacket(data, 0, len, InetAddress.getByName(OSD_SERVER_IP), OSD_SERVER_PORT);
			mUdpSocket.send(packet);
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	private void releaseOSDSocket() {
		// Close errors are ignored because the fields are cleared anyway and the next send
		// reconnects.
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (Exception e2) {
			}
		}
		if (mClientSocket != null) {
			try {
				mClientSocket.close();
			} catch (Exception e2) {
			}
		}
		mOutputStream = null;
		mClientSocket = null;
	}

	private synchronized void send_osd_data(final int msg_type, final int x, final int y, final int width, final int height,
			final byte[] data) {

		// On first use this connects. If the connection fails, the socket stays null and this call
		// sends nothing.
		if (mClientSocket == null) {
			try {
				mClientSocket = new Socket(OSD_SERVER_IP, OSD_SERVER_PORT);
				mOutputStream = mClientSocket.getOutputStream();
			} catch (Exception e) {
				Utils.e(e);
			}
		} else {
			// A closed or unconnected socket is replaced. A failed reconnect here is silent.
			if (mClientSocket.isClosed() || !mClientSocket.isConnected()) {
				releaseOSDSocket();
				try {
					mClientSocket = new Socket(OSD_SERVER_IP, OSD_SERVER_PORT);
					mOutputStream = mClientSocket.getOutputStream();
				} catch (Exception e) {
				}
			}
		}

		if (mClientSocket != null && !mClientSocket.isClosed()) {
			// 1 byte header followed by four big-endian ints, then the RGBA pixels
			final int buffer_len = width * height * 4 + 16 + 1;
			try {
				ByteBuffer byteBuffer = ByteBuffer.allocate(buffer_len).order(ByteOrder.BIG_ENDIAN);
				byteBuffer.put((byte) msg_type);
				IntBuffer intBuffer = byteBuffer.asIntBuffer();
				intBuffer.put(x);
				intBuffer.put(y);
				intBuffer.put(width);
				intBuffer.put(height);

				// Only the 17 header bytes of the buffer are written. The pixels follow straight
				// from data, which must hold width*height*4 bytes, for example 512 for an 8 by 16
				// glyph.
				mOutputStream.write(byteBuffer.array(), 0, 17);
				mOutputStream.write(data, 0, width * height * 4);
				mOutputStream.flush();

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// After any write failure the connection is dropped, so the next call opens a new
				// one.
				releaseOSDSocket();
			}

		}
	}
}
