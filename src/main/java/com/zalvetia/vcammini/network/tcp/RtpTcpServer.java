/*
 * A process-wide singleton that streams raw bytes to one TCP client on port 5001. start always
 * stops any previous server first, then binds a new server socket and launches an AcceptThread.
 * send and setSPSPPS are passed to that thread and do nothing while no server socket exists.
 */
package com.zalvetia.vcammini.network.tcp;

import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class RtpTcpServer {

	private static RtpTcpServer instance = new RtpTcpServer();
	private ServerSocket mServerSocket;
	private AcceptThread mAcceptThread;

	public static RtpTcpServer getInstance() {
		return instance;
	}

	/**
	 * One connected receiver; none of its data is written until its SPS/PPS bytes have gone out.
	 */
	public static class Client {

		/*
		 * SPS, PPS pairs need to send before frame
		 */
		private byte[] mSPSPPS;

		/*
		 * Socket to the connection
		 */
		private Socket mSocket;

		private OutputStream mOutputStream;

		private boolean mIsSPSPPSSent;

		public Client(Socket socket) throws IOException {
			mSocket = socket;
			mOutputStream = socket.getOutputStream();
			mIsSPSPPSSent = false;
		}

		public boolean isDead() {
			return (mSocket == null || mOutputStream == null ||
					mSocket.isClosed() || !mSocket.isConnected());
		}
		
		public void close(){
			try {
				mSocket.close();
			} 
			catch (Exception ignore) {}
			
			try {
				mOutputStream.close();
			} 
			catch (Exception ignore) {}
			
			mSocket = null;
			mOutputStream = null;
		}

		public void send(byte[] data, int offset, int len)
				throws IOException {
			if (mOutputStream == null)
				return;
			// The SPS/PPS bytes are written once, before the first data. If send runs before
			// setSPSPPS, the data is dropped; a later setSPSPPS is never resent, because the flag
			// stays true.
			if (!mIsSPSPPSSent && mSPSPPS != null) {
				mOutputStream.write(mSPSPPS, 0, mSPSPPS.length);
				mIsSPSPPSSent = true;
			}
			if (mIsSPSPPSSent)
				mOutputStream.write(data, offset, len);
		}

		public void setSPSPPS(byte[] spspps) {
			mSPSPPS = spspps;
		}

	}

	public synchronized void stop() {
		
		if (mServerSocket == null){
			return;
		}
		
		// Signalling first sets the stop flag and closes the client. Closing the server socket
		// then unblocks accept, so the join can finish.
		mAcceptThread.signalStop();
		
		try {
			mServerSocket.close();
		} 
		catch (IOException e) {
			Utils.e(e);
		}
		
		try {
			mAcceptThread.join();
		} 
		catch (InterruptedException e) {
		}
		
		mServerSocket = null;
		mAcceptThread = null;
		
	}

	public boolean hasClient() {
		if (mAcceptThread == null) {
			return false;
		}
		return mAcceptThread.hasClient();
	}

	public synchronized void start() throws IOException {

		stop();

		mServerSocket = new ServerSocket(5001);
		mAcceptThread = new AcceptThread(mServerSocket);
		mAcceptThread.start();
	}

	public void setSPSPPS(byte[] spspps) {

		AcceptThread acceptThread = mAcceptThread;
		if (mServerSocket == null || acceptThread == null) {
			return;
		}

		acceptThread.setSPSPPS(spspps);
	}

	public void send(byte[] rtpData, int offset, int length) {

		AcceptThread acceptThread = mAcceptThread;
		if (mServerSocket == null || acceptThread == null) {
			return;
		}

		acceptThread.send(rtpData, offset, length);
	}

}
