/*
 * Decodes a received little-endian new-comment packet into plain fields. The constructor points
 * the inherited buffer at the input and runs the base size and id checks. It then reads each
 * fixed-offset field once, followed by the variable speech comment after them. Finally it drops
 * its reference to the buffer, so the getters and toString only return the cached values.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerNewComment extends CompanionUtilPacket {
    /**
     * Field widths in bytes; the user name and comment widths are twice their written counts,
     * giving 552 and 840.
     */
    static final int ICON_URL_LEN    = 1024;                                       // 1024
    static final int USER_NAME_LEN   = 276 * 2;                                    // 552
    static final int COMMENT_LEN     = 420 * 2;                                    // 840

    static final int POSITION_OPTION       = 8;
    static final int POSITION_ICON_URL     = 12;
    /**
     * Offsets chain from the icon URL: 12+1024 gives 1036 for the user name, and 1036+552 gives
     * 1588 for the comment. Then 1588+840 gives 2428 for the 8-byte post time, and 2436 for the
     * comment number.
     */
    static final int POSITION_USER_NAME    = POSITION_ICON_URL   + ICON_URL_LEN;
    static final int POSITION_COMMENT      = POSITION_USER_NAME  + USER_NAME_LEN;
    static final int POSITION_POST_TIME    = POSITION_COMMENT    + COMMENT_LEN;
    static final int POSITION_COMMENT_NO   = POSITION_POST_TIME  + 8;


    public static final int OPTION_COMMENT_OWNER              = 1;

    static final int SIZE_PACKET_MIN    = POSITION_COMMENT_NO + 4;          // 2440
    static final int POSITION_SPEECH_COMMENT = SIZE_PACKET_MIN;             // 2440

    static final int SIZE_PACKET_MAX = 5*1024;          // 5120

    static final int PACKET_ID = CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT;

    private int     option = 0;
    private String  iconUrl = null;
    private String  userName = null;
    private String  comment = null;
    private long    postTime = 0;
    private int     commentNo = 0;

    private String speechComment = null;

    public CompanionUtilPacketCommentViewerNewComment(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        // Byte order is set before any multi-byte read, so getInt and getLong at the fixed offsets
        // decode little-endian values.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketMinSize(SIZE_PACKET_MIN);
        super.checkPacketMaxSize(SIZE_PACKET_MAX);
        super.checkPacketId(PACKET_ID);

        option          = byteBuffer.getInt(POSITION_OPTION);
        iconUrl         = getStringFromByteBuffer(POSITION_ICON_URL,   ICON_URL_LEN);
        userName        = getStringFromByteBuffer(POSITION_USER_NAME,  USER_NAME_LEN);
        comment         = getStringFromByteBuffer(POSITION_COMMENT,    COMMENT_LEN);
        postTime        = byteBuffer.getLong(POSITION_POST_TIME);
        commentNo       = byteBuffer.getInt(POSITION_COMMENT_NO);

        // Bytes past offset 2440 form the speech comment. A packet of 2500 bytes yields a 60-byte
        // read, and one of exactly 2440 bytes yields an empty string rather than null.
        if(length()>POSITION_SPEECH_COMMENT)
        {
            speechComment = getStringFromByteBuffer(POSITION_SPEECH_COMMENT,  length()-POSITION_SPEECH_COMMENT);
        }else
        {
        	speechComment = "";
        }
        this.byteBuffer = null;              // clear buffer
    }

    public String getComment() {
        return comment;
    }

    public int getCommentNo() {
        return commentNo;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getOption() {
        return option;
    }

    public long getPostTime() {
        return postTime;
    }

    public String getSpeechComment() {
        return speechComment;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * True when bit 0 of the option word is set, for example option 1 or 3, and false for 0 or 2.
     */
    public boolean isMyComment() {
        if((getOption() & OPTION_COMMENT_OWNER) == OPTION_COMMENT_OWNER) return true;
        else return false;
    }

    @Override
    public String toString(){

        StringBuffer tmp = new StringBuffer();
        tmp.append("mOption["+option+"],");
        tmp.append("IconUrl["+iconUrl+"],");
        tmp.append("UserName["+userName+"],");
        tmp.append("Comment["+comment+"],");
        tmp.append("PostTime["+postTime+"],");
        tmp.append("CommentNo["+commentNo+"],");
        tmp.append("SpeechComment["+speechComment+"]");
        return tmp.toString();
    }
}
