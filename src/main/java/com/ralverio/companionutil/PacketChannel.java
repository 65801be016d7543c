/*
 * Owns one TCP connection to a server and wraps its streams in decrypting and encrypting layers,
 * so the rest of the session only calls read and write. Building it with an address and port also
 * starts a ServerEndpoint. The caller then injects the callback, monitor, threads and status
 * handlers through setters, calls connect, and afterwards installs keys and turns encryption on.
 * shutdown interrupts and joins the session's other threads, closes the socket, and then notifies
 * the status handlers and the callback.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * PacketChannel class that sends and receives packets over a socket.
 * 
 *
 */
public final class PacketChannel {
	private static int INT_SIZE = 4;
	/**
	 * Used as the connect timeout in seconds: connect multiplies it by 1000, giving 5000 ms per
	 * attempt.
	 */
	private static final int CONNECT_RETRY_COUNT = 5;
	private static final int SLEEP_UNIT = 1;
	/**
	 * Caps connect attempts; together with the 25-second window in connect it bounds the retry
	 * loop.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private String address;
	private int port;
	private byte[] writeKey = null;
	private byte[] writeIv = null;
	private byte[] readKey = null;
	private byte[] readIv = null;
	private CompanionUtilDebugSetting debugSetting;
	/**
	 * Set true by the first connect call whether or not it succeeds, so later connect calls never
	 * retry; they only report whether a socket is present.
	 */
	private boolean connected = false;
	private Socket socket = null;
	/**
	 * Supplied by setThreads; shutdown iterates it, so it must be set before shutdown runs with an
	 * open socket.
	 */
	private ArrayList<Thread> threads = null;
	private ConnectionMonitor monitor;
	/**
	 * Created by connect on success; read, setReadKeys and setEncryption dereference it, so each
	 * of them needs a successful connect first.
	 */
	private DecryptingInputStream inputStream = null;
	private EncryptingOutputStream outputStream = null;
	private ServerEndpoint serverEndpoint;

	private ICompanionUtilSessionCallback callback;
	/**
	 * list of Proc
	 */
	ArrayList<Proc> statusHandlers;

	/**
	 * SessionCallback setter.
	 * 
	 * @param callback
	 */
	final void setCallback(ICompanionUtilSessionCallback callback) {
		this.callback = callback;
	}

	final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
		this.debugSetting = debugSetting;
	}

	final void setMonitor(ConnectionMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Setter for the list of Proc notified when the socket is closed.
	 * 
	 * @param statusHandlers ArrayList of Proc
	 */
	final void setStatusHandlers(ArrayList<Proc> statusHandlers) {
		this.statusHandlers = statusHandlers;
	}

	/**
	 * Initializer.
	 * 
	 * @param address String
	 * @param port int
	 */
	PacketChannel (String address, int port){
		this.address = address;
		this.port = port;
		writeKey = null;
		writeIv = null;
		readKey = null;
		readIv = null;
		connected = false;
		// The endpoint uses the same address but the discovery broadcast port and is started at
		// once; connect reports each outcome to it through notifyConnection.
		serverEndpoint = new ServerEndpoint(address, CompanionUtilDiscovery.BROADCAST_PORT);
		serverEndpoint.start();
	}

	/**
	 * Sleep for one second; the argument is not used.
	 *
	 * @param millis long
	 * @throws InterruptedException exception
	 */
	private static void sleep(long millis) throws InterruptedException {
		Thread.sleep(1000 * SLEEP_UNIT);
	}

	/**
	 * Socket close.
	 */
	final void shutdown(Thread my) {
		// Logs the caller chain at debug level so each shutdown request can be traced to where it
		// came from.
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			CompanionUtilLog.debug("  " + element.getClassName() + "#" + element.getMethodName()
					+ "(" + element.getLineNumber() + ")");
		}
		// When the monitor is disabled the whole shutdown is skipped, including the handler and
		// callback notifications.
		if (monitor.isEnabled()) {
			CompanionUtilLog.info("SocketManager close start.");
			if (socket != null) {
				//ソケットをshutdownさせようとしているスレッド以外に
				//interruptを投げる
				for (Thread thread : threads) {
					if (thread != my) {
						CompanionUtilLog.debug("thread.interrupt():" + thread.getName());
						thread.interrupt();
					}
				}

				// Closing the socket is what unblocks threads stuck in blocking socket reads or
				// writes, which an interrupt alone does not do for java.net sockets; those threads
				// can then finish, and the joins below can return.
				try {
					if (socket != null) {
						socket.close();
						CompanionUtilLog.info("soket close");
					}
				} catch (IOException e) {
					CompanionUtilLog.error(e.getMessage());
				}
				//ソケットをshutdownさせようとしているスレッド以外に
				//joinする
				for (Thread thread : threads) {
					// Joining the calling thread would wait on itself forever, which is why
					// onStatusTimeout passes the current thread as my.
					if (thread != my) {
						try {
							CompanionUtilLog.debug("thread.join():" + thread.getName());
							thread.join();
						} catch (InterruptedException e) {
							CompanionUtilLog.error("stopSession InterruptedException = "+e.getMessage());
						}
					}
				}
				// Command -2 tells each status handler that the socket has been closed; it is sent
				// only after the join loop, so the other threads have been waited for.
				for (Proc proc : statusHandlers) {
					proc.handleCommand(-2, null);
				}
				callback.socketCloseCallback();
				CompanionUtilLog.info("SocketManager close end.");
			} else {
				CompanionUtilLog.debug("SocketManager close already called");
			}
		}
	}

	/**
	 * Connect to the server.
	 *
	 * @return result
	 */
	final boolean connect() {
		boolean result = false;

		synchronized (this) {
			// Only the first caller enters the retry loop; the lock makes concurrent callers wait,
			// and they then take the else branch.
			if (connected == false) {
				connected = true;
				CompanionUtilLog.info("SocketManager connect start");

				long startTime = System.currentTimeMillis();
				long localTime = startTime;
				int i = 0;
				// Retries stop after 25 seconds or five attempts. Each attempt can time out at
				// 5000 ms, and every retry is preceded by a 1 s pause, so attempts start near 0,
				// 6, 12, 18 and 24 s. After the fifth, the clock reads about 29 s and the loop
				// ends. If connects fail at once, the five attempts take about 4 s, and the sixth
				// pass hits the attempt cap.
				while (localTime - startTime < 25000) {
					i++;
					if (MAX_ATTEMPTS < i) {
						break;
					}
					try {
						// The first pass skips the pause because localTime is only refreshed at
						// the end of each pass.
						if (startTime != localTime) {
							Thread.sleep(1000 * SLEEP_UNIT);
						}
						// A fresh Socket is made each attempt, because the socket from a failed
						// attempt is closed below and cannot be reused.
						socket = new Socket();
						InetSocketAddress socketAddress = new InetSocketAddress(address, port);
						try {
							socket.connect(socketAddress, CONNECT_RETRY_COUNT * 1000);
							CompanionUtilLog.info("socket.connect done");
							inputStream = new DecryptingInputStream(socket.getInputStream());
							outputStream = new EncryptingOutputStream(socket.getOutputStream());
							serverEndpoint.notifyConnection();
							// Returning inside the synchronized block releases the lock; socket
							// stays set, so later connect calls report true.
							return true;
						} catch (SocketTimeoutException e) {
							CompanionUtilLog.error("connect timeout");
						} catch (IOException e) {
							CompanionUtilLog.error("can not connect socket (IOException)");
						}
						try {
							socket.close();
						} catch (IOException e) {
							CompanionUtilLog.error("socket.close (IOException)");
						}
					} catch (InterruptedException e) {
						CompanionUtilLog.info("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
						break;
					}
					localTime = System.currentTimeMillis();
				}
				// On failure socket is null, so isAlive reports false and later connect calls
				// return false.
				socket = null;
				serverEndpoint.notifyConnection();
			} else {
				if (socket == null) {
					CompanionUtilLog.debug("SocketManager connect already called result = false");
				} else {
					result = true;
					CompanionUtilLog.debug("SocketManager connect already called result = true");
				}
			}
		}

		return result;
	}

	/**
	 * Return the alive state of socket.
	 *
	 * @return boolean
	 */
	final boolean isAlive() {
		boolean result = false;
		CompanionUtilLog.debug("SocketManager isAlive");
		if (socket == null) {
			CompanionUtilLog.debug("isSocketAlive socket null");
		} else if (socket.isClosed() == true) {
			CompanionUtilLog.debug("isSocketAlive socket closed");
		} else if (socket.isConnected() == true) {
			CompanionUtilLog.debug("isSocketAlive connected");
			result = true;
		} else {
			CompanionUtilLog.debug("isSocketAlive not connected");
		}
		return result;
	}

	final void onStatusTimeout() {
			CompanionUtilLog.info("Server Status Timeout");
		// Passing the current thread keeps shutdown from interrupting and joining the thread that
		// detected the timeout.
		shutdown(Thread.currentThread());
	}

	/**
	 * Setter of writeKey, writeIv.
	 * 
	 * @param writeKey byte[]
	 * @param writeIv byte[]
	 */
	final void setWriteKeys(byte[] writeKey, byte[] writeIv) {
		this.writeKey = writeKey;
		this.writeIv = writeIv;
		try {
			// outputStream exists only after a successful connect. A CryptoException is logged,
			// not rethrown, so the caller cannot tell that the keys were rejected.
			outputStream.setKeys(this.writeKey, this.writeIv);
		} catch (CryptoException e) {
			CompanionUtilLog.error(e.getMessage());
		}
	}

	/**
	 * Setter of readKey, readIv.
	 * 
	 * @param readKey byte[]
	 * @param readIv byte[]
	 */
	final void setReadKeys(byte[] readKey, byte[] readIv) {
		this.readKey = readKey;
		this.readIv = readIv;
		try {
			inputStream.setKeys(this.readKey, this.readIv);
		} catch (CryptoException e) {
			CompanionUtilLog.error(e.getMessage());
		}
	}

	/**
	 * Setter for threads list. This is given to be interrupted when shutdown.
	 * 
	 * @param threads ArrayList of Thread
	 */
	final void setThreads(ArrayList<Thread> threads) {
		this.threads = threads;
	}

	/**
	 * Setter of EncryptionMode.
	 *
	 * @param encrypto boolean
	 */
	final void setEncryption(boolean encrypto) {
		CompanionUtilLog.info("SocketManager setEncryptoMode[" + encrypto + "]");
		// A debug setting with encryption disabled overrides the argument and forces both
		// directions to plain text.
		if ((debugSetting != null) && debugSetting.isDebug() && (!debugSetting.isEncript())) {
			inputStream.setEncryption(false);
			outputStream.setEncryption(false);
			CompanionUtilLog.warn("EncryptoMode Force off");
		} else {
			inputStream.setEncryption(encrypto);
			outputStream.setEncryption(encrypto);
		}
	}

	/**
	 * Write data
	 * @param buf byte[]
	 * @return result
	 */
	final int write(byte[] buf) {
		// -1 stands for both I/O and crypto failures, so callers see the same value for either.
		int result = -1;
		try {
			result = outputStream.write(buf);
		} catch (IOException e) {
			CompanionUtilLog.error(e.getMessage());
		} catch (CryptoException e) {
			CompanionUtilLog.error(e.getMessage());
		}
		return result;
	}

	/**
	 * Read data
	 * @param buf byte[]
	 * @return result
	 */
	final int read(byte[] buf) {
		// -1 means an I/O or crypto failure here; the meaning of any other value comes from
		// DecryptingInputStream.read.
		int result = -1;
		try {
			result = inputStream.read(buf);
		} catch (CryptoException e) {
			CompanionUtilLog.error(e.getMessage());
		} catch (IOException e) {
			CompanionUtilLog.error(e.getMessage());
		}
		return result;
	}
}
