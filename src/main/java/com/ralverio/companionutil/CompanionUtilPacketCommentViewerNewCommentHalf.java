/*
 * Subtype of the new-comment packet whose constructor hands the buffer straight to the parent,
 * which runs every check and field read; it also declares its own size, id and width constants.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

public class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacketCommentViewerNewComment {
    static final int SIZE_PACKET_MIN    = 976;

    static final int PACKET_ID = CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT_HALF;

    static final int ICON_URL_LEN = 1024/4;
    static final int USER_NAME_LEN = 276;
    static final int COMMENT_LEN = 420;

    public CompanionUtilPacketCommentViewerNewCommentHalf(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        super(byteBuffer);
    }
}
