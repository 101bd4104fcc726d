/*
 * Accepts TCP connections on the given server socket and keeps at most one client; each new
 * connection closes and replaces the previous one. Stream writes and SPS/PPS updates are passed to
 * that client while holding the client's own monitor.
 */
package com.zalvetia.vcammini.network.tcp;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class AcceptThread extends Thread {
	private ServerSocket mAcceptSocket;
	private boolean isStop = false;
	private RtpTcpServer.Client mClient = null;

	/**
	 * A null socket marks the thread as stopped, so run exits at once.
	 */
	AcceptThread(ServerSocket acceptSocket) {
		if (acceptSocket == null)
			isStop = true;
		mAcceptSocket = acceptSocket;
	}

	public void run() {
		while (!isStop && mAcceptSocket != null && !mAcceptSocket.isClosed()) {

			try {
				// While Wi-Fi is off no accept is attempted; the thread sleeps five seconds before
				// checking again.
				if (MachineState.getInstance().isWifiOn()) {
					Socket socket = mAcceptSocket.accept();
					RtpTcpServer.Client newClient = new RtpTcpServer.Client(socket);

					// close old client
					closeClient();

					mClient = newClient;
				}

				else {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ie) {
					}
				}

			} catch (IOException e) {

				// Closing the server socket from another thread makes a blocked accept throw.
				// After logging and a two-second pause, the loop test sees the stop flag or the
				// closed socket and ends.
				Utils.e(e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
				}
			}
		}

		try {
			if (mAcceptSocket != null) {
				mAcceptSocket.close();
				mAcceptSocket = null;
			}
		} catch (Exception e) {
			Utils.e(e);
		}
	}

	public boolean hasClient() {
		return (mClient != null);
	}

	public void signalStop() {
		isStop = true;
		closeClient();
	}

	private void closeClient() {
		RtpTcpServer.Client client = mClient;
		if (client != null) {
			synchronized (client) {
				client.close();
				if (mClient == client)
					mClient = null;
			}
		}
	}

	public void setSPSPPS(byte[] spspps) {
		RtpTcpServer.Client client = mClient;
		if (client != null) {
			synchronized (client) {
				client.setSPSPPS(spspps);
			}
		}
	}

	public void send(byte[] rtpData, int offset, int length) {
		RtpTcpServer.Client client = mClient;
		if (client != null) {
			synchronized (client) {
				try {
					client.send(rtpData, offset, length);
				} catch (IOException e) {
					// A failed write drops the client, so later sends do nothing until another
					// connection is accepted.
					client.close();
					if (mClient == client)
						mClient = null;
				}
			}
		}
	}

}
