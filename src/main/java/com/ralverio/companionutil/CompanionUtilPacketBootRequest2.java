/*
 * Builds or parses the second boot request form, which puts a dialog ID, reserved space and an
 * option ahead of the title IDs. The layout is length at 0, ID at 4, obstructionDialogId at 8, 12
 * reserved bytes at 12, 64 reserved bytes at 24, option at 88, then 16-byte title ID slots from
 * 92, which is why 92 is the minimum size.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * BootRequest2パケット
 */
public class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {
    /** パケットの最小長 */
    static final int SIZE_PACKET_MIN = 92;
    static final int POSITION_RESERVED1 = POSITION_ID + 4 + 4;
    static final int OBSTRUCTION_RESERVED1_LEN = 12;
    static final int POSITION_RESERVED2 = POSITION_RESERVED1 + OBSTRUCTION_RESERVED1_LEN;
    static final int OBSTRUCTION_RESERVED2_LEN = 64;
    /** obstructionDialogIdのID位置 */
    static final int POSITION_OBSTRUCTION_DIALOG_ID = POSITION_ID + 4;

    /** optionId位置 */
    static final int POSITION_OPTION = POSITION_RESERVED2 + OBSTRUCTION_RESERVED2_LEN;

    /** titleIDの長さ */
    static final int TITLE_ID_LEN = 16;

    /**
     * titleIDの先頭位置
     */
	static final int POSITION_TITLEID_ID = POSITION_OPTION + 4;

   /**
     * コンストラクタ
     *
     * @param obstructionDialogId 他のアプリの表示に対するユーザの対応を伝えるパラメータ
     * @param titleIds 起動対象ゲームのタイトルID
     * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
     */
	CompanionUtilPacketBootRequest2(
            int obstructionDialogId, int option, ArrayList<String> titleIds
    ) throws CompanionUtilPacketCreateException{
		// For example, one title ID gives 92 + 16 = 108 bytes.
		final int packetSize = SIZE_PACKET_MIN + TITLE_ID_LEN * titleIds.size();
		byteBuffer = ByteBuffer.allocate(packetSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(packetSize);
		byteBuffer.putInt(CompanionUtilPacket.ID_BOOT_REQUEST2);
        byteBuffer.putInt(obstructionDialogId);

        // The reserved areas are written as zero bytes; these puts must stay in this order because
        // each relative write is what places the next field at its offset.
        byteBuffer.put(new byte[OBSTRUCTION_RESERVED1_LEN]);
        byteBuffer.put(new byte[OBSTRUCTION_RESERVED2_LEN]);
        byteBuffer.putInt(option);
		for (String strTitleId : titleIds) {
			byte[] titleId = new byte[TITLE_ID_LEN];

			// Same slot rule as the first boot request: default-charset bytes, at most 16, padded
			// with zeros.
			if(strTitleId.getBytes().length > TITLE_ID_LEN) throw new CompanionUtilPacketCreateException("Title ID is wrong");

			System.arraycopy(strTitleId.getBytes(), 0, titleId, 0, strTitleId.getBytes().length);
			byteBuffer.put(titleId);
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param byteBuffer BootRequest2データパケット
	 * @throws CompanionUtilPacketCreateException 指定パケットが原因の例外
	 */
	CompanionUtilPacketBootRequest2(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException{

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketMinSize(SIZE_PACKET_MIN);
		super.checkPacketId(ID_BOOT_REQUEST2);
	}

}
