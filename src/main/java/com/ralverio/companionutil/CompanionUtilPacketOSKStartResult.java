/*
 * Parses an on-screen-keyboard start result packet. The constructor validates the buffer, then
 * decodes the UTF-16LE initial text that fills everything after the 20-byte header. The accessors
 * read result, type and max at fixed little-endian offsets. The type word is a bit field that
 * getInputType, getActionType and the mode checks each slice differently.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {

	static final int SIZE_PACKET_MIN	= 20;
	static final int POSITION_RESULT	= 8;
	static final int POSITION_TYPE		= 12;
	static final int POSITION_MAX		= 16;
	static final int POSITION_INITIAL_STRING = 20;

	static final int TYPE_DEFAULT			= 0;
	static final int TYPE_BASIC_LATIN		= 1 << 0;
	static final int TYPE_NUMBER			= 1 << 1;
	static final int TYPE_EXTENDED_NUMBER	= 1 << 0 | 1 << 1;
	static final int TYPE_URL 				= 1 << 2;
	static final int TYPE_MAIL				= 1 << 0 | 1 << 2;
	
	private String initialStr = null;


	CompanionUtilPacketOSKStartResult(ByteBuffer buffer) throws CompanionUtilPacketCreateException {

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buffer;

		super.checkPacketBasic();
		super.checkPacketMinSize(SIZE_PACKET_MIN);
		super.checkPacketId(CompanionUtilPacket.ID_OSK_START_RESULT);

		// The string length is length() minus the 20-byte header, so a packet of exactly 20 bytes
		// yields an empty string.
		byte[] strBytes = new byte[length() - SIZE_PACKET_MIN];
		((Buffer) buffer).position(POSITION_INITIAL_STRING);
		// Copies from offset 20, then clears the buffer so its position and limit return to the
		// start for later reads.
		buffer.get(strBytes, 0, strBytes.length);
		((Buffer) buffer).clear();

		try
		{
			initialStr = new String(strBytes, "UTF-16LE");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
		}
	}
	
	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}
	
	int getType()
	{
		return this.byteBuffer.getInt(POSITION_TYPE);
	}
	
	int getMax() {
		return this.byteBuffer.getInt(POSITION_MAX);
	}
	
	String getInitialStr() {
		return this.initialStr;
	}

	int getInputType()
	{
		// Bits 0–1 stay in place and bits 8–9 move down to bits 2–3; for type 0x301 that gives 0x1
		// | 0xC = 13.
		return getType() & 0x3 | (getType() & 0x300) >>> 6;
	}

	boolean IsAutoCapitalize()
	{
		return (getType() & 0x400) != 0;
	}

	int getActionType() {
		// Bits 4–7 give a value to compare against the TYPE_ACTION constants; for example, type
		// 0x25 gives 2.
		return (getType() & 0xf0) >>> 4;
	}

	boolean isSingleLine()
	{
		return (getType() & 0x4) == 0;
	}

	boolean isMultipleLines()
	{
		return (getType() & 0x4) != 0;
	}

	boolean isNormalMode()
	{
		return (getType() & 0x8) == 0;
	}

	boolean isPasswordMode()
	{
		return (getType() & 0x8) != 0;
	}
	
	static final int TYPE_ACTION_DEFAULT = 0;
	static final int TYPE_ACTION_SEND = 1;
	static final int TYPE_ACTION_SEARCH = 2;
	static final int TYPE_ACTION_GO = 3;

	
	@Override
	public String toString() {
 		StringBuffer sb = new StringBuffer();
 		sb.append("result[" + getResult() + "],");
 		sb.append("type[" + getType() + "],");
 		sb.append("max[" + getMax() + "],");
 		sb.append("initialStr[" + getInitialStr() + "]");

 		return sb.toString();
	}
}
