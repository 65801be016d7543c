/*
 * Builds or parses the 12-byte boot result packet: the 8-byte header plus one int result at offset
 * 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BootResultパケット
 */
public class CompanionUtilPacketBootResult extends CompanionUtilPacket {

	   /** パケット長 */
    static final int SIZE_PACKET = POSITION_ID + 4 + 4;

     // 詳細データ用の値
    /** result位置 */
    static final int POSITION_RESULT = POSITION_ID + 4;

    /**
     * コンストラクタ
     *
     * @param byteBuffer BootResultデータパケット
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */

    CompanionUtilPacketBootResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        // A parsed packet must be exactly 12 bytes, so the absolute read in getResult stays within
        // the limit.
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_BOOT_RESULT);
    }

    /**
     * コンストラクタ
     *
     */
	CompanionUtilPacketBootResult(int result){
		// Relative puts fill offsets 0, 4 and 8 in turn; getResult reads by absolute offset, so
		// the advanced position does not matter.
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(CompanionUtilPacket.ID_BOOT_RESULT);
		byteBuffer.putInt(result);
	}

	int getResult(){
	    return byteBuffer.getInt(POSITION_RESULT);
	}



	@Override
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("result[" + getResult() + "]," );
	    return(sb.toString());
	}

}
