/*
 * An Android service that hosts the Jetty web server and the RTP TCP server. onCreate builds them,
 * every start command starts both, and onDestroy stops them.
 */
package com.zalvetia.vcammini.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvetia.vcammini.network.JettyServer;
import com.zalvetia.vcammini.network.tcp.RtpTcpServer;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;

public class SubscribeService extends Service {
	
	private JettyServer mJettyServer;
	private RtpTcpServer mTcpServer;
	
	public SubscribeService(){}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			mJettyServer = new JettyServer(getAssets());
			
			// If the Jetty constructor throws, this line is skipped and the TCP server is never
			// started.
			mTcpServer = RtpTcpServer.getInstance();
		}
		catch (Exception e) {
			Utils.e(e);
		}
	}
	
	@Override
	public void onDestroy() {
		if (mJettyServer != null) {
			mJettyServer.stop();
			mJettyServer = null;
		}
		
		if (mTcpServer != null){
			mTcpServer.stop();
			mTcpServer = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (mJettyServer != null) {
			mJettyServer.start();
		}
		
		if (mTcpServer != null){
			try {
				// A repeated start command restarts the TCP server, because start stops any
				// running instance first.
				mTcpServer.start();
			} 
			catch (IOException e) {
				Utils.e(e);
			}
		}
		
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means this service cannot be bound.
		return null;
	}
}
