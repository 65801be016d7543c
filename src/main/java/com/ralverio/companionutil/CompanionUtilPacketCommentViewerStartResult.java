/*
 * Comment-viewer start result packet of 20 bytes: size, id, result, info and a zero reserved word.
 * Outgoing packets are written from values. Received ones are checked for exact size and id, then
 * read on demand.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {
    static final int POSITION_RESULT    = 8;                              // 8
    static final int POSITION_INFO      = POSITION_RESULT   + 4;          // 12
    static final int POSITION_RESERVED  = POSITION_INFO     + 4;          // 16

    static final int SIZE_PACKET = POSITION_RESERVED+4;     // 20

    /**
     * Provider codes fit the 3-bit field that getServiceProvider extracts.
     */
    public static final int INFO_PROVIDER_DEBUG = 0;
    public static final int INFO_PROVIDER_TWITCH = 1;
    public static final int INFO_PROVIDER_USTREAM = 2;
    public static final int INFO_PROVIDER_NICO = 3;

    // Info layout:
    // bits 0-2 : service provider
    // bits 3-7 : system language

    public CompanionUtilPacketCommentViewerStartResult(int result, int info) {

        // The info word is written as given; the constructor does not check that it keeps to the
        // bit layout above.
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(SIZE_PACKET);                                  // PacketSize
        byteBuffer.putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT);
        byteBuffer.putInt(result);
        byteBuffer.putInt(info);
        byteBuffer.putInt(0/*RESERVED*/);
    }

    public CompanionUtilPacketCommentViewerStartResult(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT);
    }

    public int getInfo() {
        return byteBuffer.getInt(POSITION_INFO);
    }

    public int getResult() {
        return byteBuffer.getInt(POSITION_RESULT);
    }

    int getServiceProvider(){
        return getInfo() & 0x7;
    }

    /**
     * Bits 3-7 give a value of 0-31. For example, info 0x1A (26) gives provider 26&7=2 and
     * language (26>>>3)&0x1f=3.
     */
    int getSystemLang(){
        return (getInfo() >>> 3) & 0x1f;
    }
}
