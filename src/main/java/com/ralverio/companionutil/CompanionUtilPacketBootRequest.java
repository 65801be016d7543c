/*
 * Builds or parses the boot request packet: the 8-byte header followed by zero or more 16-byte,
 * zero-padded title ID slots, so the length is 8 + 16 × count.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * BootRequestパケット
 */
public class CompanionUtilPacketBootRequest extends CompanionUtilPacket {

    static final int TITLE_ID_LEN = 16;

    /** パケットの最小長 */
    static final int SIZE_PACKET_MIN = POSITION_ID + 4;

     // 詳細データ用の値
    /** titleIdのID位置 */
    static final int POSITION_TITLEID_ID = POSITION_ID + 4;

    /**
     * コンストラクタ
     *
     * @param byteBuffer BootRequestデータパケット
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */

    CompanionUtilPacketBootRequest(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketMinSize(SIZE_PACKET_MIN);
        super.checkPacketId(CompanionUtilPacket.ID_BOOT_REQUEST);
    }

    /**
     * コンストラクタ
     *
     * @param titleIds 起動対象ゲームのタイトルID
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */
	CompanionUtilPacketBootRequest(ArrayList<String> titleIds)throws CompanionUtilPacketCreateException{

		// For example, two title IDs give 8 + 16 × 2 = 40 bytes, and an empty list gives a
		// header-only 8-byte packet.
		final int packetSize = SIZE_PACKET_MIN + TITLE_ID_LEN * titleIds.size();

		byteBuffer = ByteBuffer.allocate(packetSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(packetSize);
		byteBuffer.putInt(CompanionUtilPacket.ID_BOOT_REQUEST);

		for (String strTitleId : titleIds) {
			byte[] titleId = new byte[TITLE_ID_LEN];

			// IDs are encoded with the platform default charset; more than 16 bytes throws, and
			// shorter IDs keep the zero bytes of the new slot as padding.
			if(strTitleId.getBytes().length > TITLE_ID_LEN) throw new CompanionUtilPacketCreateException("Title ID is wrong");

			System.arraycopy(strTitleId.getBytes(), 0, titleId, 0, strTitleId.getBytes().length);
			byteBuffer.put(titleId);
		}
	}

	/**
	 * タイトルIDを取得
	 *
	 * @return タイトルID
	 */
	String getTitleId() throws CompanionUtilPacketCreateException{
		// Decodes only the first 16-byte slot at offset 8; trailing zero padding is trimmed, and a
		// slot starting with a zero byte yields null.
		return(getStringFromByteBuffer(CompanionUtilPacketBootRequest.POSITION_TITLEID_ID, TITLE_ID_LEN));
	}
}
