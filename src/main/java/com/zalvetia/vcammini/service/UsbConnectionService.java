/*
 * An Android service that owns the USB serial link to the MCU. A start, from a start command or
 * from the binder, initializes the MCU, waits 300 ms and boots a new connection. If that fails it
 * waits 500 ms, tries once more and logs the result. The binder also forwards writes, but only
 * while a connection exists.
 */
package com.zalvetia.vcammini.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalvetia.vcammini.system.MCU;
import com.zalvetia.vcammini.usbserial.USBConnection;

public class UsbConnectionService extends Service {

	private final IBinder mBinder;
	private USBConnection mUSBConnection;
	private MCU mMCU = MCU.getInstance();

	public class UsbLocalBinder extends Binder {

		public void start() {
			UsbConnectionService.this.start();
		}
		
		public void stop(){
			UsbConnectionService.this.stop();
		}

		public void flashMcu() {
			
		}
		
		public void writeToUsb(byte[] mess){
			if (mUSBConnection != null){
				mUSBConnection.write(mess);
			}
		}
	}

	public UsbConnectionService() {
		super();
		mBinder = new UsbLocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		start();
		return Service.START_STICKY;
	}

	@Override
	public synchronized void onDestroy() {
		stop();
	}
	
	/**
	 * Synchronized with start and newUSBConnection on this service, so a stop from the binder
	 * cannot interleave with a connect.
	 */
	private synchronized void stop(){
		if (mUSBConnection != null){
			mUSBConnection.release();
			mUSBConnection = null;
		}
	}

	private boolean normalConnect(){
		
		if (newUSBConnection()){
			return true;
		}
		return false;
	}
	
	private synchronized void start() {
		
		boolean rs = false;
		
		mMCU.initMcu();
	
		try{
			Thread.sleep(300);
		}catch(InterruptedException e){}
		
		if (!normalConnect()) {
			
			Log.d("MCU", "Failed to connect to the normal mcu, try to flash");
			Log.i("MCU", "Flash the mcu");
			
			Log.i("MCU", "Finish flashing mcu, reconnect to mcu");
			
			try{
				Thread.sleep(500);
			}
			catch(InterruptedException e2){ }
				
			rs = normalConnect();
				
			Log.i("MCU", "Reconnect:"+rs);
				
		}
	}
	
	/**
	 * Releases any existing connection before creating a new one, and returns whatever boot
	 * reports.
	 */
	private synchronized boolean newUSBConnection(){
		if (mUSBConnection != null){
			mUSBConnection.release();
		}
		
		 mUSBConnection = new USBConnection(this, 0x03EB, 0x2124);
	     return mUSBConnection.boot();
	}
	
	
	
	@Override
	public IBinder onBind(Intent binderIntent) {
		  return mBinder;
	}
}
