/*
 * Builds or parses the 12-byte client status packet, whose only field is an int status at offset
 * 8; parsing requires exactly 12 bytes and the client status ID.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ClientStatusパケット
 */
public class CompanionUtilPacketClientStatus extends CompanionUtilPacket {

	   /** パケット長 */
    static final int SIZE_PACKET = POSITION_ID + 4 + 4;

    /** status位置 */
    static final int POSITION_STATUS = POSITION_ID + 4;

    /**
     * Values the status int may carry; the constructor writes any int without checking it against
     * these.
     */
    public static final int STATUS_SECOND_SCREEN_ACTIVE   =0;
    public static final int STATUS_SECOND_SCREEN_INACTIVE =1;

    /**
     * コンストラクタ
     *
     * @param byteBuffer ClientStatusデータパケット
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */

    CompanionUtilPacketClientStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{

    	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_CLIENT_STATUS);
    }

    /**
     * コンストラクタ
     *
     * @param status ステータス
     */
	CompanionUtilPacketClientStatus(int status){

		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(CompanionUtilPacket.ID_CLIENT_STATUS);
		byteBuffer.putInt(status);
	}

	int getStatus(){
	    // Absolute read, so it also works on a newly built packet whose position sits at the end.
	    return(byteBuffer.getInt(CompanionUtilPacketClientStatus.POSITION_STATUS));
	}
}
