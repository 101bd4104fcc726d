/*
 * Writes a firmware image to the MCU with USB control transfers and reads it back to verify it.
 * burn locks the shared MCU instance and connects to the device matched by vendor and product id.
 * It then repeats flash (prepareToFlash, chunked writes, read-back compare) until the comparison
 * matches, and ends with the launch command plus an empty download. Every transfer is retried,
 * reconnecting each time, until it returns a non-negative length, and after each command waitForOK
 * polls the status until the state reads idle. mConnection, mInterfa and the cmd buffer are
 * instance state shared by every step.
 */
package com.zalvetia.vcammini.system;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zalvetia.vcammini.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

public final class MCUProgrammer
{
        /**
         * bRequest codes. PRG_DNLOAD carries commands and image data to the device, PRG_UPLOAD
         * reads data back, and PRG_GETSTATUS and PRG_CLRSTATUS query and clear the device status.
         */
        private static final int PRG_CLRSTATUS = 4;
        private static final int STATE_PRG_IDLE = 2;
        private static final int STATE_PRG_ERROR = 10;

        private static final int STATE_PRG_STATE = 0;

        private static final int PRG_DNLOAD = 1;
        private static final int PRG_UPLOAD = 2;
        private static final int PRG_GETSTATUS = 3;
        private static final String TAG = "MCUProgrammer";
        /**
         * The direction bit of the USB bmRequestType. OR'd with the host-to-device class/interface
         * type 0x21 it gives 0xA1, the value read() passes for uploads.
         */
        private static final int USB_DIR_IN = 128;
        /**
         * getUsbDevice accepts a device only when both ids match.
         */
        public static final int USB_PRODUCT_ID = 0x2FE2;
        public static final int USB_VENDOR_ID = 0x03EB;

        /**
         * Used only as the lock in burn. MCU's reset and init methods are synchronized on this
         * same object, so they wait while a burn runs.
         */
        private MCU mcu;

        /**
         * Reads the 6-byte status reply: byte 0 is bStatus, bytes 1 to 3 hold a little-endian
         * 24-bit poll timeout, and byte 4 is bState. The call blocks, reconnecting every 100 ms,
         * until a transfer succeeds.
         */
        private PRG_Status getStatus()
        {
                byte[] buffer = new byte[6];
                int length = mConnection.controlTransfer(USB_DIR_IN | 0x21,
                        PRG_GETSTATUS, 0, 0, buffer, 6, 500);
                while (length < 0)
                {
                        sleep();
                        this.connect();
                        if (mConnection == null) continue;
                        length = mConnection.controlTransfer(USB_DIR_IN | 0x21,
                                PRG_GETSTATUS, 0, 0, buffer, 6, 500);
                        log("get status:" + length);
                }
                PRG_Status s = new PRG_Status();
                s.bStatus = buffer[0];
                s.bState = buffer[4];
                // Example: bytes 1 to 3 = 0x10, 0x27, 0x00 assemble to 0x002710, which is 10000.
                // Masking with 0xff stops sign extension of bytes above 0x7F.
                s.bwPollTimeout = (buffer[3] & 0xff) << 16;
                s.bwPollTimeout |= (buffer[2] & 0xff) << 8;
                s.bwPollTimeout |= buffer[1] & 0xff;
                return s;
        }

        private UsbManager usbManager;
        private UsbDeviceConnection mConnection;
        private UsbInterface mInterfa;

        /**
         * A command buffer shared by prepareToFlash, launchSketch and sendEmptyPack. Only the
         * first length bytes given to controlTransfer are sent, so leftover bytes from an earlier
         * command have no effect. prepareToRead and read use their own local buffers.
         */
        private byte[] cmd = new byte[20];
        private Context ctx;

        public MCUProgrammer(Context ctx, UsbManager m)
        {
                mcu = MCU.getInstance();
                this.usbManager = m;
                this.ctx = ctx;
        }

        private void release()
        {
                // The fields are cleared only if both the release and the close succeed. If either
                // throws, the exception is logged and mConnection keeps its old value.
                if (mConnection != null)
                {
                        try
                        {
                                mConnection.releaseInterface(mInterfa);
                                mConnection.close();
                                mConnection = null;
                                mInterfa = null;
                        }
                        catch (Exception e)
                        {
                                Utils.e(e);
                        }
                }
        }

        /**
         * Releases any old connection and then polls the device list. tryTime is pre-incremented
         * against 5, so there are six attempts, each followed by a 100 ms pause when no device is
         * found. Permission is granted through Utils.grandUsbAccess before the device is opened.
         */
        public boolean connect()
        {
                this.release();
                // Reached only when release threw and left the old connection set.
                if (mConnection != null)
                {
                        return false;
                }
                int tryTime = 0;
                do
                {
                        UsbDevice bSerial = getUsbDevice();
                        if (bSerial != null)
                        {
                                log("get device");
                                Utils.grandUsbAccess(ctx, bSerial);
                                log("permision grantted.");
                                mInterfa = bSerial.getInterface(0);
                                mConnection = usbManager.openDevice(bSerial);
                                log("connection:" + mConnection);
                                if (mConnection == null)
                                {
                                        this.sleep();
                                        // A null open counts as one of the six attempts.
                                        continue;
                                }
                                // With force set to true, Android detaches any kernel driver bound
                                // to the interface before claiming it.
                                mConnection.claimInterface(mInterfa, true);
                                return true;
                        }
                        this.sleep();
                }
                while (++tryTime <= 5);
                return false;
        }


	/**
	 * Returns false only when no connection could be made. Once connected it returns true, even
	 * when launching fails, because the image has already been written and verified by then.
	 */
	public boolean burn(byte[] img){
	    synchronized(mcu){
		try {
		    Thread.sleep(300);
		} catch (InterruptedException ignored) { }

		try
		{
		    if (this.connect())
		    {
			// Each retry reruns the whole flash, including prepareToFlash, after a 100 ms pause.
			// No retry limit applies while the read-back keeps differing.
			do{
			    try {
				this.flash(img);
				break;
			    }
			    catch (McuCompairFailedException e) {
				log("compair failed, reburn.");
				this.sleep();
			    }
			}
			while(true);

			try {
			    log("launchSketch() ");
			    this.launchSketch();
			    log("launchSketch() done");
			    return true;
			} 
			catch (McuLaunchFailedException e) {
			    log("launched failed");
			    return true;
			}
		    }
		}
		finally
		{
		    // Runs on every exit path, including the returns inside the try, so the interface is
		    // always released.
		    this.release();
		}
	    }
	    return false;
	}

        private void prepareToFlash()
        {
                // Sends three download commands in this order: 4 bytes, 3 bytes and 5 bytes. The
                // device must report idle after each one before the next is sent.
                cmd[0] = 6;
                cmd[1] = 3;
                cmd[2] = 0;
                cmd[3] = 0;
                int len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0,
                        cmd, 4, 0);

                while (len < 0)
                {
                        this.sleep(100);
                        this.connect();
                        if (mConnection == null) continue;
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 4, 0);
                }
                this.waitForOK();

                // cmd[3] still holds 0 from the previous command, but only 3 bytes go out.
                cmd[0] = 4;
                cmd[1] = 0;
                cmd[2] = (byte) 0xff;
                len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0, cmd,
                        3, 0);
                while (len < 0)
                {
                        this.sleep(100);
                        this.connect();
                        if (mConnection == null) continue;
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 3, 0);
                }
                this.waitForOK();
                cmd[0] = 6;
                cmd[1] = 3;
                cmd[2] = 1;
                cmd[3] = 0;
                cmd[4] = 0;

                len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0, cmd,
                        5, 0);

                while (len < 0)
                {
                        this.sleep(100);
                        this.connect();
                        if (mConnection == null) continue;
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 5, 0);
                }
                this.waitForOK();
        }

        /**
         * Writes the image in chunks of at most 2048 bytes, each sent as a 64-byte header followed
         * by the chunk. Example, for 5000 bytes: chunks start at 0, 2048 and 4096 with lengths
         * 2048, 2048 and 904, giving transfers of 2112, 2112 and 968 bytes. A read-back of the
         * same length must then match exactly, or McuCompairFailedException is thrown.
         */
        private void flash(byte[] data) throws McuCompairFailedException
        {
                this.prepareToFlash();
                int dataIdx = 0;
                log("start flash");
                while (dataIdx < data.length)
                {
                        int len = data.length - dataIdx;
                        if (len > WRITE_BLOCK)
                        {
                                len = WRITE_BLOCK;
                        }
                        byte[] batchWrite = new byte[len + 64];

                        // Header layout: bytes 0 and 1 fixed, bytes 2 and 3 the big-endian start
                        // offset, bytes 4 and 5 the end offset (start plus length), and bytes 6 to
                        // 63 zero. Example: the last 5000-byte chunk gives a start of 4096 (0x10,
                        // 0x00) and an end of 5000 (0x13, 0x88).
                        batchWrite[0] = 1;
                        batchWrite[1] = 0;
                        shortToBytes(batchWrite, (short) dataIdx, 2);
                        shortToBytes(batchWrite, (short)(dataIdx + len), 4);
                        for(int i = 6 ; i < 64 ; i++) {
                            batchWrite[i] = 0;
                        }

                        for (int i = 0; i < len; i++)
                        {
                                batchWrite[i + 64] = data[dataIdx + i];
                        }
                        int transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, batchWrite, batchWrite.length, 100);

                        while (transferred < 0)
                        {
                                this.sleep(100);
                                this.connect();
                                if (mConnection == null) continue;
                                transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                        0, batchWrite, batchWrite.length, 100);
                                log("aws:" + transferred);
                        }
                        log("aws:" + transferred);
                        this.waitForOK();
                        log("batch write:" + batchWrite.length);
                        // Always advances by WRITE_BLOCK, even after a short last chunk. dataIdx then
                        // passes data.length and the loop ends.
                        dataIdx += WRITE_BLOCK;
                        this.sleep();
                }
                log("end flash");
                byte[] readback = this.read(data.length);
                // Arrays.equals compares both length and content, so a short read-back also counts
                // as a mismatch.
                if(!Arrays.equals(data, readback)) {
                    throw new McuCompairFailedException("compaire failed");
                }
                log("burn done");
        }

        @SuppressWarnings("unused")
        private class PRG_Status
        {
                /**
                 * Filled by getStatus; waitForOK reads bState.
                 */
                byte bState;
                byte bStatus;
                int bwPollTimeout;
        }

        public static class McuDeviceNotFoundException extends Exception
        {
                McuDeviceNotFoundException(String mess)
                {
                        super(mess);
                }

        }

        /**
         * Thrown by flash when the read-back differs. burn catches it and flashes again.
         */
        public static class McuCompairFailedException extends Exception
        {
                McuCompairFailedException(String mess)
                {
                        super(mess);
                }

        }

        /**
         * Declared by launchSketch and sendEmptyPack. burn logs it and still reports success.
         */
        public static class McuLaunchFailedException extends Exception
        {
                McuLaunchFailedException(String mess)
                {
                        super(mess);
                }

                McuLaunchFailedException(Exception e)
                {
                        super(e);
                }

        }

        /**
         * Polls every 100 ms until bState equals StateIdle, with no timeout. An error state is
         * cleared with clearStatus, which returns the device to idle. Each log line shows the
         * non-idle state just read.
         */
        private void waitForOK()
        {
                int b = StateIdle;
                while ((b = getStatus().bState) != StateIdle)
                {
                        if (b == STATE_PRG_ERROR) this.clearStatus();
                        this.sleep();
                        log("statE after wait:" + b);
                }
        }

        private void prepareToRead()
        {
                // Sends the same 4-byte and 5-byte commands as the first and third steps of
                // prepareToFlash, without the 3-byte one between them.
                byte[] cmd = new byte[6];
                cmd[0] = 6;
                cmd[1] = 3;
                cmd[2] = 0;
                cmd[3] = 0;
                int len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0,
                        cmd, 4, 0);
                while (len < 0)
                {
                        this.sleep(100);
                        this.connect();
                        if (mConnection == null) continue;
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 4, 0);
                }
                this.waitForOK();
                cmd[0] = 6;
                cmd[1] = 3;
                cmd[2] = 1;
                cmd[3] = 0;
                cmd[4] = 0;
                len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0, cmd,
                        5, 0);

                while (len < 0)
                {
                        this.sleep();
                        this.connect();
                        if (mConnection == null) continue;
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 5, 0);
                }
                this.waitForOK();
        }

	static final int READ_BLOCK = 1024;
	static final int WRITE_BLOCK = 2048;

	/**
	 * For each 1024-byte block: send a 6-byte read command with big-endian start and start +
	 * READ_BLOCK, wait for idle, upload into oneBatchRead with wIndex = start, wait for idle
	 * again, and copy the block out. Example, for total 2500: blocks start at 0, 1024 and 2048,
	 * and the last copies only 452 bytes.
	 */
	private byte[] read(int total) {
	    byte[] rs = new byte[total];
	    byte[] oneBatchRead = new byte[READ_BLOCK];
	    this.prepareToRead();
	    byte[] cmd = new byte[6];
	    for (int start = 0; start < total; start += READ_BLOCK) {
		int len = total - start;
		if (len > READ_BLOCK) {
		    len = READ_BLOCK;
		}
		cmd[0] = 3;
		cmd[1] = 0;
		shortToBytes(cmd, (short) start, 2);
		shortToBytes(cmd, (short)(start + READ_BLOCK), 4);
		log("read command:" + Utils.bytesToHex(cmd));
		
		int transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0, cmd, 6,
			0);
		while (transferred < 0) {
		    this.sleep();
		    this.connect();
		    if (mConnection == null) continue;
		    transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD,
			    0, 0, cmd, 6, 0);
		}
		this.waitForOK();
		
		// USB_DIR_IN | 0x21 is the device-to-host form of the class request.
		transferred = mConnection.controlTransfer(USB_DIR_IN | 0x21, PRG_UPLOAD, 0, start,
			oneBatchRead, READ_BLOCK, 100);
		while (transferred < 0) {
		    this.sleep();
		    this.connect();
		    if (mConnection == null) continue;
		    transferred = mConnection.controlTransfer(USB_DIR_IN | 0x21,
			    PRG_UPLOAD, 0, start, oneBatchRead, READ_BLOCK, 100);		    
		}
		this.waitForOK();
		
		// Copying only len bytes drops any part of a full 1024-byte upload that lies beyond total.
		System.arraycopy(oneBatchRead, 0, rs, start, len);
		
		{
		    log(Utils.bytesToHex(oneBatchRead));
		}
	    }
	    return rs;
	}
	
	/**
	 * Same value as STATE_PRG_IDLE; it is the state waitForOK waits for.
	 */
	private static final int StateIdle = 2;

        public void launchSketch() throws McuLaunchFailedException
        {
                // Sends a 6-byte command, waits for idle, then sends a zero-length download and
                // pauses 100 ms. It uses the shared cmd buffer, so it must not run while another
                // step is filling that buffer.
                cmd[0] = 4;
                cmd[1] = 3;
                cmd[2] = 0;
                cmd[3] = 0;
                cmd[4] = 0;
                cmd[5] = 0;

                int len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0,
                        cmd, 6, 0);

                while (len < 0)
                {
                        this.sleep(100);
                        this.connect();
                        len = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 6, 0);
                }
                this.waitForOK();
                this.sendEmptyPack();
                this.sleep();
        }

        private void sendEmptyPack() throws McuLaunchFailedException
        {
                // A zero length means the transfer has no data stage, so the contents of cmd do
                // not matter here.
                int transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0, 0,
                        cmd, 0, 0);
                while (transferred < 0)
                {
                        this.sleep(100);
                        this.connect();
                        transferred = mConnection.controlTransfer(0x21, PRG_DNLOAD, 0,
                                0, cmd, 0, 0);
                }
        }

        /**
         * Returns the first device in the manager's map whose ids both match, or null. Map order
         * is not defined, so with several matching devices any one of them may be chosen.
         */
        public UsbDevice getUsbDevice()
        {
                Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
                while (deviceIterator.hasNext())
                {
                        UsbDevice bs = deviceIterator.next();
                        if (bs.getVendorId() == USB_VENDOR_ID
                                && bs.getProductId() == USB_PRODUCT_ID)
                        {
                                log("Found usb device");
                                return bs;
                        }
                }
                log(" NOT found usb device");
                return null;
        }

        /**
         * Sizes the buffer from available(), which for a FileInputStream is the bytes left in the
         * file. A single read must fill it, otherwise false is returned without flashing. An empty
         * file reads 0 bytes, passes the check, and reaches burn with an empty image. Any
         * exception, including one from burn, yields false.
         */
        public static boolean flashFileFromDisk(Context ctx, File file) {
                InputStream in = null;
                try {
                        in = new FileInputStream(file);
                        byte[] data = new byte[in.available()];
                        int len = in.read(data);
                        android.util.Log.d("MCU", "read: " + len + " data.length: " + data.length );

                        if (len == data.length) {
                                MCUProgrammer programmer = new MCUProgrammer(ctx,(UsbManager) ctx.getSystemService(Context.USB_SERVICE));
                                return programmer.burn(data);
                        } else {
                                Log.e("MCU", "read length not ok");
                        }
                } catch (Exception e) {
                        Log.e("MCU", "Failed to flash avr mcu file");
                        return false;
                }
                finally {
                        try {
                                if (in != null) {
                                        in.close();
                                }
                        } catch (IOException e) {
                        }
                }
                return false;
        }

        /**
         * Same flow as flashFileFromDisk, but the image comes from the app's assets. A read
         * shorter than available() is rejected.
         */
        public static boolean flashFile(Context ctx, String MCUFileName)
        {
                InputStream in = null;
                try {
                        in = ctx.getAssets().open(MCUFileName);
                        byte[] data = new byte[in.available()];
                        int len = in.read(data);
                        if (len == data.length) {
                                MCUProgrammer programmer = new MCUProgrammer(ctx,(UsbManager) ctx.getSystemService(Context.USB_SERVICE));
                                return programmer.burn(data);
                        } else {
                                Log.e("MCU", "read length not ok");
                        }
                } catch (Exception e) {
                        Log.e("MCU", "Failed to flash avr mcu file");
                        return false;
                }
                finally {
                        try {
                                if (in != null) {
                                        in.close();
                                }
                        } catch (IOException e) {
                        }
                }
                return false;
        }

        private void clearStatus()
        {
                // Sends the clear-status request with no data. On failure it waits 200 ms and
                // calls itself again without reconnecting.
                int len = mConnection.controlTransfer(0x21, PRG_CLRSTATUS, 0,
                        0, null, 0, 0);
                if(len<0){
        		try {
        		    Thread.sleep(200);
        		} catch (InterruptedException e) {
        		}
        		this.clearStatus();
        	    }
        }

        private void sleep()
        {
                this.sleep(100);
        }

        /**
         * Interruptions are caught and dropped, so the caller always continues after the pause.
         */
        private void sleep(int ms)
        {
                try
                {
                        Thread.sleep(ms);
                }
                catch (InterruptedException e)
                {
                }
        }

        private void log(String mess)
        {
                android.util.Log.i(TAG, mess);
        }

	public static void main(String[] args) {
		byte[] bs = new byte[2];
		shortToBytes(bs,(short)(3), 0);
	}
	
	// Writes val big-endian into array[start] and array[start + 1].
	private static void shortToBytes(byte[] array, short val, int start) {
		// Example: 5000 is 0x1388, so array[start] gets 0x13 and array[start + 1] gets 0x88.
		array[start + 1] = (byte) (val & 0xFF);
		array[start] = (byte) ((val >> 8) & 0xFF);
	}

}
