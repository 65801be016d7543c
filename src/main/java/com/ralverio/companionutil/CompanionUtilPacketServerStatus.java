/*
 * Holds a 12-byte server status packet made of size, id and a status int. One constructor writes
 * these fields in order into a new little-endian buffer and the other validates a received one.
 * getStatus reads offset 8 in either case, since absolute reads ignore the buffer's position.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketServerStatus extends CompanionUtilPacket {
	
	static final int POSITION_STATUS = 8;
	static final int SIZE_PACKET	= 12;	

	CompanionUtilPacketServerStatus(int status) {

		this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		this.byteBuffer.putInt(SIZE_PACKET);

		this.byteBuffer.putInt(CompanionUtilPacket.ID_SERVER_STATUS);
		this.byteBuffer.putInt(status);
	}

	CompanionUtilPacketServerStatus(ByteBuffer buffer) throws CompanionUtilPacketCreateException {

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buffer;

		super.checkPacketBasic();
		super.checkPacketSize(SIZE_PACKET);
		super.checkPacketId(CompanionUtilPacket.ID_SERVER_STATUS);

	}

	int getStatus() {
		return this.byteBuffer.getInt(POSITION_STATUS);
	}
	
}
