/*
 * Checks whether a host accepts TCP connections on port 1471. isPortAvailable retries tryConnect
 * up to three times with a 100 ms pause after each failure, and returns true on the first success.
 */
package com.cyroza.engine.net;

import com.cyroza.engine.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetUtils {

	public static boolean isPortAvailable(String gateway, int timeout) {
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			Logger.debug("NetUtils", "isPortAvailable: tryCount=%s", tryCount);
			boolean connected = tryConnect(gateway, timeout);
			Logger.debug("NetUtils", "isPortAvailable: ret=%s", connected);
			if (connected) {
				return true;
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Logger.debug("NetUtils", "Thread.sleep", e);
			}
		}
		return false;
	}

	// Tries a TCP connection to port 1471 of the given host
	private static boolean tryConnect(String gateway, int timeout) {
		Socket socket = null;
		try {
			socket = new Socket();
			InetSocketAddress remoteSocketAddress = new InetSocketAddress(InetAddress.getByName(gateway), 1471);
			// timeout is the connect limit in milliseconds; an unresolvable host or a refused or
			// timed-out connection ends as false through the IOException handler.
			socket.connect(remoteSocketAddress, timeout);
			return socket.isConnected();
		} catch (IOException e) {
			Logger.debug("NetUtils", "isPortAvailable timeout", e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
