/*
 * Wraps a validated 12-byte screen status packet whose status word at offset 8 packs a
 * remote-control flag and an on-screen-keyboard state, which the two accessors split out.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {

	static final int POSITION_STATUS = 8;	
	static final int SIZE_PACKET	= 12;	

	public static final int STATUS_RC_UNAVILABLE = 0;
	public static final int STATUS_RC_AVAILABLE = 1;
	
	public static final int STATUS_OSK_CLOSE = 0;
	public static final int STATUS_OSK_OTHER_USER_OPEN = 2;
	public static final int STATUS_OSK_AVAILABLE = 3;

	CompanionUtilPacketScreenStatus(ByteBuffer buffer) throws CompanionUtilPacketCreateException {

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buffer;

		super.checkPacketBasic();
		super.checkPacketSize(SIZE_PACKET);
		super.checkPacketId(CompanionUtilPacket.ID_SCREEN_STATUS);

	}
	
	public int getStatus() {
		return this.byteBuffer.getInt(POSITION_STATUS);
	}
	
	public int getRemoteControlStatus()
	{
		// Bit 0, to compare with the STATUS_RC constants.
		return getStatus() & 0x1;
	}

	public int getOskStatus()
	{
		// Bits 4–5 as a value from 0 to 3; status 0x31 gives remote control 1 and keyboard state
		// 3.
		return (getStatus() & 0x30) >>> 4;
	}

	@Override
	public String toString() {
 		StringBuffer sb = new StringBuffer();
 		sb.append("status[" + getStatus() + "]");
		return sb.toString();
	}
	
}
