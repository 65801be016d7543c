/*
 * Fixed 12-byte comment-viewer start request holding size, id and an option word, either written
 * from an option or validated from received bytes.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerStartRequest extends CompanionUtilPacket {
    static final int POSITION_OPTION = 8;                  //  8;

    static final int SIZE_PACKET = POSITION_OPTION + 4;    // 12


    public CompanionUtilPacketCommentViewerStartRequest(int option) {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Each put advances the buffer position, so this order lays the fields at offsets 0, 4 and
        // 8.
        byteBuffer.putInt(SIZE_PACKET);                                     // PacketSize
        byteBuffer.putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_START_REQUEST);
        byteBuffer.putInt(option);
    }

    /**
     * The received buffer must be exactly 12 bytes; it is kept, so getOption reads offset 8 from
     * it on each call.
     */
    public CompanionUtilPacketCommentViewerStartRequest(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_COMMENT_VIEWER_START_REQUEST);
    }

    public int getOption() {
        return byteBuffer.getInt(POSITION_OPTION);
    }
}
