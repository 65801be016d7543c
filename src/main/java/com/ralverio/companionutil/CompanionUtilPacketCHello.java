/*
 * Builds or parses the 28-byte hello packet: the header, a 4-byte version at offset 8 and a
 * 16-byte seed at offset 12. In little-endian order the version int keeps the minor version in its
 * low 16 bits at offset 8 and the major version in its high 16 bits at offset 10.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CHelloパケット
 */
public class CompanionUtilPacketCHello extends CompanionUtilPacket {
	static final int SEED_ID_LEN = 16;
	
    /**
     * パケットサイズ
     */
	static final int SIZE_PACKET = POSITION_ID + 4 + 4 + SEED_ID_LEN;

    static final int POSITION_MAJOR_VERSION = POSITION_ID + 4 + 2;
    /**
     * バージョン位置
     */
	static final int POSITION_VERSION = POSITION_ID + 4;
    /**
     * マイナーバージョン位置
     */
	static final int POSITION_MINOR_VERSION = POSITION_ID + 4;
	/**
	 * seedID位置
	 */
	static final int POSITION_SEED = POSITION_ID + 4 + 4;


	/**
	 * コンストラクタ
	 *
	 * @param seedBuffer (seedID：16byte)
	 * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
	 */
	CompanionUtilPacketCHello(int version, ByteBuffer seedBuffer) throws CompanionUtilPacketCreateException{
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(CompanionUtilPacket.ID_CHELLO);
		byteBuffer.putInt(version);

		// A seed buffer whose limit exceeds 16 is rejected here, and the get below throws
		// BufferUnderflowException if fewer than 16 bytes remain. So exactly 16 bytes must be
		// available from its current position, which the get then advances.
		if(seedBuffer.limit() > SEED_ID_LEN) throw new CompanionUtilPacketCreateException("seedBuffer is wrong size");

		byte[] seedId = new byte[SEED_ID_LEN];
		seedBuffer.get(seedId);

		byteBuffer.put(seedId);
	}

    /**
     * コンストラクタ
     *
     * @param byteBuffer CHelloデータパケット
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */

    CompanionUtilPacketCHello(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(ID_CHELLO);
    }


    /**
     * サーバーのバージョン情報を取得
     *
     * @return バージョン
     */
	int getVersion(){
		return(byteBuffer.getInt(CompanionUtilPacketCHello.POSITION_VERSION));
	}


	/**
	 * サーバーのバージョン情報を取得
	 *
	 * @return メジャーバージョン
	 */
	short getMajorVersion(){
		// For example, version 0x00020001 gives major 2 from offset 10 and minor 1 from offset 8.
		return(byteBuffer.getShort(CompanionUtilPacketCHello.POSITION_MAJOR_VERSION));
	}

	/**
	 * サーバーのバージョン情報を取得
	 *
	 * @return マイナーバージョン
	 */
	short getMinorVersion(){
		return(byteBuffer.getShort(CompanionUtilPacketCHello.POSITION_MINOR_VERSION));
	}


	/**
	 * SeedIDを取得
	 *
	 * @return SeedIDが格納された ByteBuffer
	 */
	ByteBuffer getSeed(){
		ByteBuffer seed = ByteBuffer.allocate(SEED_ID_LEN);
		((Buffer) byteBuffer).position(POSITION_SEED);
		// Copies every byte from offset 12 to the limit, which is 16 for a 28-byte packet, then
		// rewinds both buffers so the returned seed reads from position 0.
		seed.put(byteBuffer);
		((Buffer) seed).clear();
		((Buffer) byteBuffer).clear();
		return(seed);
	}
}
