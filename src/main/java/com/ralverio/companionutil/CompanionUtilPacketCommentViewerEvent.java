/*
 * Builds or parses the 16-byte comment viewer event packet: the header, an int type at offset 8
 * and an int info at offset 12, and getInfo chooses how to read info according to the type.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket
{
	/** パケット長 */
	static final int SIZE_PACKET = POSITION_ID + 4 + 4 + 4;

	/** type位置 */
	static final int POSITION_TYPE = POSITION_ID + 4;
	/** info位置 */
	static final int POSITION_INFO = POSITION_TYPE + 4;

	public static final int TYPE_VIEWER_UPDATE		= 1;
	public static final int TYPE_OFFAIR				= 2;
	public static final int TYPE_ERROR				= 3;
	public static final int TYPE_CV_END				= 4;
	public static final int TYPE_FUNCTION			= 5;
	public static final int TYPE_COMMENT_COUNT		= 6;

	public CompanionUtilPacketCommentViewerEvent(int type, int info)
	{
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT);
		byteBuffer.putInt(type);
		byteBuffer.putInt(info);
	}

	public CompanionUtilPacketCommentViewerEvent(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		// Exactly 16 bytes are required, so both absolute reads stay within the limit.
		super.checkPacketSize(SIZE_PACKET);
		super.checkPacketId(CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT);
	}

	public int getType()
	{
		return(byteBuffer.getInt(POSITION_TYPE));
	}

	public int getInfo()
	{
		int info;
		// For TYPE_FUNCTION only the lowest bit of info is returned, so a stored 7 gives 1 and a
		// stored 6 gives 0; every other type returns the stored int unchanged.
		switch(getType()){
		case TYPE_FUNCTION:
			info = byteBuffer.getInt(POSITION_INFO) & 0x01;
			break;
		default:
			info = byteBuffer.getInt(POSITION_INFO);
			break;
		}

		return(info);
	}

}
