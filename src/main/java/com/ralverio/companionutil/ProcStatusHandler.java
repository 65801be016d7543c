/*
 * Keeps the client's periodic status exchange alive. On each tick command it sends the client
 * status packet, and it uses the server status packets it receives to decide whether the server
 * has been quiet too long. Commands 0 and -1 enable and disable it through the inherited state
 * field, and a timeout hands control to the inherited packetChannel's onStatusTimeout.
 */
package com.ralverio.companionutil;

/**
 * Proc status handler class. Derived class of Proc.
 * 
 *
 */
public final class ProcStatusHandler extends Proc {
	private static int connectTimer = 0;
	private long lastServerStatusTime = 0;
	private static int initialStatus = -1;
	private static int statusIntervalSeconds = 10;
	/**
	 * 60 000 ms without a server status, checked only when a status is sent, triggers a shutdown.
	 */
	private static int statusTimeoutMs = 60 * 1000;

	@Override
	final void handleCommand(int command, Object user) {
		// Any other command, including the -2 sent by PacketChannel.shutdown, falls through with
		// no action.
		switch (command) {
			case 0:
				if (state == -1) {
					state = 0;
					CompanionUtilLog.info("ProcStatus STATE_COMMAND_ENABLE");
				}
				break;
			case -1:
				state = -1;
				CompanionUtilLog.info("ProcStatus STATE_COMMAND_DISABLE");
				break;
			case 10:
				if (state == 0) {
					CompanionUtilLog.info("ProcStatus PacketClientStatus send");
					int status = CompanionUtilStoreHttpdStatus.getInstance().isActive()
							? CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_ACTIVE : CompanionUtilPacketClientStatus.STATUS_SECOND_SCREEN_INACTIVE;
					CompanionUtilPacketClientStatus packet = new CompanionUtilPacketClientStatus(
							status);
					packetChannel.write(packet.getByte());
					// Zero means no server status has been seen yet, so the first send starts the
					// clock. Example: if the last status arrived at t, a send at t+61 000 ms gives
					// 61 000 > 60 000, and the channel is shut down.
					if (lastServerStatusTime == 0) {
						lastServerStatusTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - lastServerStatusTime > statusTimeoutMs) {
						packetChannel.onStatusTimeout();
					}
				}
				break;
		}
	}

	@Override
	final void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
			case CompanionUtilPacket.ID_SERVER_STATUS: {
				CompanionUtilPacketServerStatus packetServerStatus = (CompanionUtilPacketServerStatus)packet;
				lastServerStatusTime = System.currentTimeMillis();
				CompanionUtilLog.info("procCommand recv, ID_SERVER_STATUS:"
						+ packetServerStatus.getStatus() + ":" + lastServerStatusTime);
				break;
			}
		}
	}
}
