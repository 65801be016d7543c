/*
 * Runs one console connection on two threads: the receiver thread connects, sends a CHello with a
 * random client seed, reads the SHello, derives AES keys for each direction from both seeds, turns
 * encryption on, starts the status ticker, logs in, and then parses and dispatches each packet
 * until readPacket returns null. Commands from callers write packets on their own thread through
 * the same PacketChannel, and write nothing before startSession has made it. procStatus is shared:
 * the ticker, dispatch and stopSession each drive it with commands. setCallback must come before
 * startSession, which asks the callback for debug settings.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The TCP session with a console. startSession connects in the background, exchanges the hello
 * packets, turns encryption on with keys made from their seeds, and logs in; then each packet the
 * console sends goes to the callback, and a status ticker keeps the session alive.
 */
class CompanionUtilSession {
	/** the protocol version sent in CHello: major << 16 | minor */
	static final int PROTOCOL_VERSION = 0x00010000;
	/**
	 * Period of the status tick (command 10) given to procStatus: 10,000 ms.
	 */
	private static final int STATUS_INTERVAL_MS = 10 * 1000;
	/**
	 * Upper bound, 65,536 bytes, on an incoming packet's length field; a larger length ends the
	 * read loop.
	 */
	private static final int MAX_PACKET_SIZE = 64 * 1024;

	private final String ip;
	private final int port;
	private ICompanionUtilSessionCallback callback;
	private PacketChannel channel = null;
	private final ProcStatusHandler procStatus = new ProcStatusHandler();
	private final ConnectionMonitor monitor = new ConnectionMonitor();
	/**
	 * Started by receive only after a successful hello, so no ticks run during the handshake.
	 */
	private Thread ticker;
	/**
	 * Set on the caller's thread by gameBoot or gameBoot2 and cleared on the receiver thread,
	 * hence volatile; only the first boot result after a request reaches the callback.
	 */
	private volatile boolean bootPending = false;

	CompanionUtilSession(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	void setCallback(ICompanionUtilSessionCallback callback) {
		this.callback = callback;
	}

	/**
	 * The key (first 16 bytes) and IV (last 16) of one direction, "client" or "server", made from the
	 * seeds that the hello packets exchange. The console makes the same.
	 */
	static byte[] sessionKey(String direction, byte[] clientSeed, byte[] serverSeed) {
		// SHA-256 over the direction text, the client seed and the server seed gives 32 bytes,
		// which receive splits into a 16-byte key and a 16-byte IV; any failure, such as a missing
		// algorithm, becomes an unchecked IllegalStateException.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(direction.getBytes("UTF-8"));
			digest.update(clientSeed);
			digest.update(serverSeed);
			return digest.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void startSession() {
		channel = new PacketChannel(ip, port);
		channel.setCallback(callback);
		channel.setDebugSetting(callback.loadDebugSettings());
		channel.setMonitor(monitor);
		procStatus.packetChannel = channel;
		ArrayList<Proc> procs = new ArrayList<Proc>();
		procs.add(procStatus);
		channel.setStatusHandlers(procs);

		Thread receiver = new Thread("CompanionUtilSession") {
			@Override
			public void run() {
				receive();
			}
		};
		ticker = new Thread("CompanionUtilSessionStatus") {
			@Override
			public void run() {
				try {
					while (channel.isAlive()) {
						sleep(STATUS_INTERVAL_MS);
						procStatus.handleCommand(10, null);
					}
				} catch (InterruptedException e) {
					CompanionUtilLog.debug("status ticker stopped");
				}
			}
		};
		ArrayList<Thread> threads = new ArrayList<Thread>();
		threads.add(receiver);
		threads.add(ticker);
		// Both threads are registered with the channel, though only the receiver is started here.
		channel.setThreads(threads);
		receiver.start();
	}

	/** Connects, shakes hands, logs in, then hands on each packet until the socket closes. */
	private void receive() {
		// On a connect failure the login callback gets ERR_NO_RESPONSE, and the method returns
		// before the monitor is enabled or shutdown is called.
		if (!channel.connect()) {
			callback.loginResultCallback(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0));
			return;
		}
		// Marks the connection live in the monitor shared with the channel, so that only one
		// caller of isEnabled gets to close it.
		monitor.enable();
		try {
			byte[] clientSeed = new byte[CompanionUtilPacketCHello.SEED_ID_LEN];
			new SecureRandom().nextBytes(clientSeed);
			channel.write(new CompanionUtilPacketCHello(PROTOCOL_VERSION, ByteBuffer.wrap(clientSeed)).getByte());
			ByteBuffer reply = readPacket();
			CompanionUtilPacketSHello hello = (reply == null) ? null : new CompanionUtilPacketSHello(reply);
			// A socket that closes before the SHello counts as ERR_NETWORK_DISCONNECTED; that and
			// any other non-OK result are reported as a login result with 0, and the session then
			// shuts down.
			int result = (hello == null) ? CompanionUtilPacket.ERR_NETWORK_DISCONNECTED : hello.getResult();
			if (result != CompanionUtilPacket.OCCP_OK) {
				callback.loginResultCallback(new CompanionUtilPacketLoginResult(result, 0));
			} else {
				byte[] serverSeed = new byte[CompanionUtilPacketSHello.SEED_ID_LEN];
				hello.getSeed().get(serverSeed);
				// Writes use the "client" keys and reads use the "server" keys, which match what
				// the console derives from the same seeds.
				byte[] write = sessionKey("client", clientSeed, serverSeed);
				byte[] read = sessionKey("server", clientSeed, serverSeed);
				channel.setWriteKeys(Arrays.copyOf(write, 16), Arrays.copyOfRange(write, 16, 32));
				channel.setReadKeys(Arrays.copyOf(read, 16), Arrays.copyOfRange(read, 16, 32));
				// The keys are set before encryption is switched on, because both streams throw
				// CryptoException when asked to encrypt without a key.
				channel.setEncryption(true);
				ticker.start();
				retryLogin();
				// Packets are read until the socket closes or a length is out of range, and each
				// one is dispatched on this thread.
				for (ByteBuffer packet = readPacket(); packet != null; packet = readPacket()) {
					dispatch(packet);
				}
			}
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLog.error("handshake: " + e.getMessage());
		}
		channel.shutdown(Thread.currentThread());
	}

	/** @return the next whole packet, or null when the socket closes */
	private ByteBuffer readPacket() {
		byte[] header = new byte[4];
		// The first four bytes hold the little-endian total length, header included; for example,
		// 24 means 20 more bytes follow.
		if (channel.read(header) < 0) {
			return null;
		}
		int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// A length too short to hold the id, or over MAX_PACKET_SIZE, is treated like a closed
		// socket.
		if (length < CompanionUtilPacket.POSITION_ID + 4 || length > MAX_PACKET_SIZE) {
			CompanionUtilLog.error("bad packet length " + length);
			return null;
		}
		byte[] rest = new byte[length - 4];
		if (channel.read(rest) < 0) {
			return null;
		}
		// The buffer holds the header and then the body; clear resets the position to 0, so
		// parsers read from the length field.
		ByteBuffer packet = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(header).put(rest);
		((Buffer) packet).clear();
		return packet;
	}

	private void dispatch(ByteBuffer packet) {
		int id = packet.getInt(CompanionUtilPacket.POSITION_ID);
		try {
			switch (id) {
			case CompanionUtilPacket.ID_LOGIN_RESULT:
				CompanionUtilPacketLoginResult login = new CompanionUtilPacketLoginResult(packet);
				if (login.getResult() == CompanionUtilPacket.OCCP_OK) {
					// On a successful login, procStatus is enabled (command 0) and the client
					// status is sent before the callback hears of the login.
					procStatus.handleCommand(0, null);
					sendClientStatus();
				}
				callback.loginResultCallback(login);
				break;
			case CompanionUtilPacket.ID_LOGOUT_RESULT:
				callback.logoutResultCallback(new CompanionUtilPacketLogoutResult(packet));
				break;
			case CompanionUtilPacket.ID_BOOT_RESULT:
				// A boot result that arrives with no request pending, or after gameBootReset, is
				// dropped; clearing the flag here also drops any second result.
				if (bootPending) {
					bootPending = false;
					callback.bootResultCallback(new CompanionUtilPacketBootResult(packet));
				}
				break;
			case CompanionUtilPacket.ID_BOOT_RESULT2:
				if (bootPending) {
					bootPending = false;
					callback.bootResult2Callback(new CompanionUtilPacketBootResult2(packet));
				}
				break;
			case CompanionUtilPacket.ID_OSK_START_RESULT:
				callback.oskStartResultCallback(new CompanionUtilPacketOSKStartResult(packet));
				break;
			case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
				callback.oskChangeStringsCallback(new CompanionUtilPacketOSKChangeStrings(packet));
				break;
			case CompanionUtilPacket.ID_OSK_CONTROL:
				callback.oskControlCallback(new CompanionUtilPacketOSKControl(packet));
				break;
			case CompanionUtilPacket.ID_STANDBY_RESULT:
				callback.standbyResultCallback(new CompanionUtilPacketStandbyResult(packet));
				break;
			case CompanionUtilPacket.ID_HTTPD_STATUS:
				callback.httpdStatusCallback(new CompanionUtilPacketHttpdStatus(packet));
				break;
			case CompanionUtilPacket.ID_SCREEN_STATUS:
				callback.screenStatusCallback(new CompanionUtilPacketScreenStatus(packet));
				break;
			case CompanionUtilPacket.ID_SERVER_STATUS:
				procStatus.handlePacket(new CompanionUtilPacketServerStatus(packet));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT:
				callback.commentViewerStartResultCallback(new CompanionUtilPacketCommentViewerStartResult(packet));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT:
				callback.commentViewerNewCommentCallback(new CompanionUtilPacketCommentViewerNewComment(packet));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT_HALF:
				callback.commentViewerNewCommentHalfCallback(new CompanionUtilPacketCommentViewerNewCommentHalf(packet));
				break;
			case CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT:
				callback.commentViewerEventCallback(new CompanionUtilPacketCommentViewerEvent(packet));
				break;
			default:
				CompanionUtilLog.warn("packet ignored, id=" + id);
				break;
			}
		} catch (CompanionUtilPacketCreateException e) {
			// A packet that fails to parse is logged and skipped, and the read loop goes on.
			CompanionUtilLog.error("packet " + id + ": " + e.getMessage());
		}
	}

	private void write(byte[] data) {
		if (channel != null) {
			channel.write(data);
		}
	}

	private void write(Object packet) {
		// Callers pass prebuilt packets as Object; anything that is not a CompanionUtilPacket
		// fails here with ClassCastException.
		write(((CompanionUtilPacket) packet).getByte());
	}

	/** Sends a packet that is only a header. */
	private void writeRequest(int id) {
		// A request with no body: the total length, POSITION_ID + 4, followed by the id.
		ByteBuffer packet = ByteBuffer.allocate(CompanionUtilPacket.POSITION_ID + 4).order(ByteOrder.LITTLE_ENDIAN);
		packet.putInt(CompanionUtilPacket.POSITION_ID + 4).putInt(id);
		write(packet.array());
	}

	void stopSession() {
		// procStatus is disabled first (command -1); BYE is sent only on a live socket, and
		// shutdown runs either way once a channel exists.
		procStatus.handleCommand(-1, null);
		if (channel != null) {
			if (channel.isAlive()) {
				writeRequest(CompanionUtilPacket.ID_BYE);
			}
			channel.shutdown(Thread.currentThread());
		}
	}

	boolean isSocketAlive() {
		return channel != null && channel.isAlive();
	}

	/** Logs in with the account, and the PIN or pass code now in CompanionUtilStoreAccount. */
	void retryLogin() {
		// receive calls this once after encryption is on; later calls resend with whatever the
		// stores hold at that time. A packet that cannot be built is only logged.
		CompanionUtilStoreAplicationInfo app = CompanionUtilStoreAplicationInfo.getInstance();
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		try {
			write(new CompanionUtilPacketLoginRequest(app.getInfo(), account.getmAccountId(), app.getName(),
					app.getOsVersion(), app.getModelName(), account.getPassCode(), account.getPinCode()).getByte());
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLog.error("login: " + e.getMessage());
		}
	}

	void gameBoot(ArrayList<String> titleIds) {
		try {
			// The flag is set before the write, so a reply that arrives quickly is not dropped.
			bootPending = true;
			write(new CompanionUtilPacketBootRequest(titleIds).getByte());
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLog.error("boot: " + e.getMessage());
		}
	}

	void gameBoot2(Object data) {
		bootPending = true;
		write(data);
	}

	/** Forgets the boot under way: a late result is not handed on. */
	void gameBootReset() {
		bootPending = false;
	}

	void bootDialogCancel2(Object data) {
		write(data);
	}

	void oskStart() {
		writeRequest(CompanionUtilPacket.ID_OSK_START_REQUEST);
	}

	void oskChgStr(Object data) {
		write(data);
	}

	void oskControl(Object data) {
		write(data);
	}

	void standbyRequest() {
		writeRequest(CompanionUtilPacket.ID_STANDBY_REQUEST);
	}

	/** Nothing of a standby is kept on this side, so there is nothing to reset. */
	void standbyResetRequest() {
	}

	void remoteControlRequest(Object data) {
		write(data);
	}

	void logout() {
		writeRequest(CompanionUtilPacket.ID_LOGOUT_REQEUST);
	}

	void sendClientStatus() {
		// Reports the second screen as active or inactive, according to
		// CompanionUtilStoreHttpdStatus.
		write(new CompanionUtilPacketClientStatus(CompanionUtilStoreHttpdStatus.getInstance().isActive()
				? CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_ACTIVE : CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_INACTIVE).getByte());
	}

	void commentViewerStartRequest(Object data) {
		write(data);
	}

	void commentViewerEvent(Object data) {
		write(data);
	}

	void commentViewerSendComment(Object data) {
		write(data);
	}
}
