/*
 * Runs a Handler subclass on a new background HandlerThread. initHandler must succeed before
 * sendMessage, because sendMessage uses the handler without a null check.
 */
package com.zalvetia.vcammini.service;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalvetia.vcammini.utils.Utils;

import java.util.Calendar;

public class ThreadHandler {

	private Handler mHandler;
	private Looper mHandlerLooper;
	private HandlerThread mWorkingThread;
	
	public synchronized void initHandler(Class handlerClass, Service service){
		stopHandler();
		mWorkingThread = new HandlerThread("ThreadHandler" + Calendar.getInstance().getTimeInMillis() ,
								5);
		
		mWorkingThread.start();
		mHandlerLooper = mWorkingThread.getLooper();
		
		try{
			// The class needs a public constructor taking exactly the service's runtime class and
			// a Looper. Otherwise the error is logged and mHandler keeps its previous value.
			mHandler = (Handler)handlerClass.getConstructor(new Class[]{service.getClass(), Looper.class}).
								newInstance(new Object[]{ service, mHandlerLooper});
		}
		catch(Exception e){
			Utils.e(e);
		}
		
	}
	
	public synchronized void stopHandler(){
		
		if (mWorkingThread != null) {
			mWorkingThread.quit();
			mWorkingThread.interrupt();
			mWorkingThread = null;
		}
			
	}
	
	public void sendMessage(int messType){
		Message msg = mHandler.obtainMessage();
		// The message type travels in arg1.
		msg.arg1 = messType;	
		mHandler.sendMessage(msg);
	}
}
