/*
 * Models the 36-byte hello packet, laid out as size, id, version, result, option and a 16-byte
 * seed, all little-endian. One constructor validates a received buffer and the other builds the
 * packet from values. getSeed and the int getters then read it back.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketSHello extends CompanionUtilPacket {

	static final int POSITION_VERSION	= 8;
	static final int POSITION_RESULT	= 12;
	static final int POSITION_OPTION	= 16;
	static final int POSITION_SEED		= 20;
	
	static final int SIZE_PACKET		= 36;

	static final int SEED_ID_LEN		= 16;	
	
	static final int RUNNING			= 0x00000001;
	static final int EAP				= 0;	

	
	CompanionUtilPacketSHello(ByteBuffer buffer) throws CompanionUtilPacketCreateException {

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = buffer;

		super.checkPacketBasic();
		super.checkPacketSize(SIZE_PACKET);
		super.checkPacketId(CompanionUtilPacket.ID_SHELLO);

	}
	
	CompanionUtilPacketSHello(int version, int result, int option, ByteBuffer seedBuffer) throws CompanionUtilPacketCreateException {
		
		this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		this.byteBuffer.putInt(SIZE_PACKET);
		this.byteBuffer.putInt(CompanionUtilPacket.ID_SHELLO);
		this.byteBuffer.putInt(version);
		this.byteBuffer.putInt(result);
		this.byteBuffer.putInt(option);
		
		// Only the limit is checked, so a seed buffer whose limit is above 16 is rejected; the 16
		// bytes are then read from its current position.
		if (seedBuffer.limit() > SEED_ID_LEN) {
			throw new CompanionUtilPacketCreateException("seedBuffer is wrong size");
		}
		
		byte[] seedBuf = new byte[SEED_ID_LEN];
		seedBuffer.get(seedBuf);
		this.byteBuffer.put(seedBuf);

	}
	
	ByteBuffer getSeed()
	{
		// Copies from offset 20 up to this packet's limit, which is the 16 seed bytes when the
		// limit is 36. Clearing both buffers afterwards rewinds the returned seed for reading and
		// leaves this packet at position 0.
		ByteBuffer seedBuf = ByteBuffer.allocate(SEED_ID_LEN);
		((Buffer) this.byteBuffer).position(POSITION_SEED);
		seedBuf.put(this.byteBuffer);
		((Buffer) seedBuf).clear();
		((Buffer) this.byteBuffer).clear();
		
		return seedBuf;
	}
	
	int getVersion() {
		return this.byteBuffer.getInt(POSITION_VERSION);
	}

	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	int getOption() {
		return this.byteBuffer.getInt(POSITION_OPTION);
	}

}
