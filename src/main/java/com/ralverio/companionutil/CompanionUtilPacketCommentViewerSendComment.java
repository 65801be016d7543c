/*
 * Builds or wraps a comment-send packet: a 4-byte size, the id, a 4-byte option, then the raw
 * comment bytes to the end.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerSendComment extends CompanionUtilPacket {
    static final int POSITION_OPTION  = 8;                   //  8
    static final int POSITION_COMMENT = POSITION_OPTION + 4; // 12

    static final int SIZE_PACKET_MIN = POSITION_COMMENT;// 12;

    public static final int COMMENT_MAX_LEN = 60;

    CompanionUtilPacketCommentViewerSendComment(int option, String comment)  {

        // The 60 limit counts chars, not bytes, so the encoded comment may still exceed 60 bytes.
        if (comment.length() > COMMENT_MAX_LEN) {
            comment = comment.substring(0, COMMENT_MAX_LEN);
        }
        // Size is the 12-byte header plus the default-charset bytes of the comment, so "hi" gives
        // 14.
        int size = POSITION_COMMENT + comment.getBytes().length;

        byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(size);                        // Size
        byteBuffer.putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_SEND_COMMENT);
        byteBuffer.putInt(option);
        byteBuffer.put(comment.getBytes());
    }


    /**
     * The received buffer is kept and read on demand by getOption; a 12-byte packet with an empty
     * comment passes the minimum check.
     */
    CompanionUtilPacketCommentViewerSendComment(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketMinSize(SIZE_PACKET_MIN);
        super.checkPacketId(CompanionUtilPacket.ID_COMMENT_VIEWER_SEND_COMMENT);
    }

    int getOption() {
        return byteBuffer.getInt(POSITION_OPTION);
    }
}
