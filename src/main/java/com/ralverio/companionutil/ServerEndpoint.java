/*
 * Repeats one UDP datagram to address:port on a background thread once per second. start() does
 * nothing while a sender thread is set, and notifyConnection() interrupts and drops that thread so
 * a later start() can begin again.
 */
package com.ralverio.companionutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Tells the console's discovery port that a client is coming: sends a LAUNCH datagram every second
 * from start() until notifyConnection().
 */
class ServerEndpoint {
	private static final int SEND_INTERVAL_MS = 1000;

	private final String address;
	private final int port;
	private final String request;
	private Thread sender = null;

	ServerEndpoint(String address, int port) {
		this(address, port, "LAUNCH * HTTP/1.1\n");
	}

	ServerEndpoint(String address, int port, String request) {
		this.address = address;
		this.port = port;
		// Every request, the wakeup one included, ends with the protocol version line.
		this.request = request + "device-discovery-protocol-version:00020020\n";
	}

	synchronized void start() {
		if (sender != null) {
			return;
		}
		sender = new Thread("ServerEndpoint") {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					byte[] data = request.getBytes("UTF-8");
					DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
					// An interrupt during sleep throws InterruptedException and ends the loop; the
					// finally closes the socket on every exit.
					while (!isInterrupted()) {
						socket.send(packet);
						sleep(SEND_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					CompanionUtilLog.debug("ServerEndpoint stopped");
				} catch (Exception e) {
					CompanionUtilLog.error("ServerEndpoint " + e.getClass());
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		};
		sender.start();
	}

	synchronized void notifyConnection() {
		if (sender != null) {
			sender.interrupt();
			sender = null;
		}
	}
}
