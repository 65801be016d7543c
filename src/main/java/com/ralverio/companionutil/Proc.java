package com.ralverio.companionutil;

/**
 * A part of the session that follows its state: told of commands (0 enable, -1 disable, 10 status
 * tick, -2 socket closed) and of the packets the console sends.
 */
abstract class Proc {
	/** -1 until enabled */
	int state = -1;

	/** the channel to the console, set by the session */
	PacketChannel packetChannel;

	/**
	 * command takes the codes listed on the class; user travels with the command.
	 */
	abstract void handleCommand(int command, Object user);

	abstract void handlePacket(CompanionUtilPacket packet);
}
