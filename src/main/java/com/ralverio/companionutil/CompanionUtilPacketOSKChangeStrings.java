/*
 * Carries an on-screen keyboard edit as five int fields, followed by the changed text in UTF-16LE.
 * The fields are pre-edit index and length, caret index, edit index and edit length change. The
 * first constructor encodes and writes a packet sized to fit. The second checks the received
 * buffer, decodes the trailing text once into a field and keeps the buffer so the int getters read
 * it on each call.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {
    static final int POSITION_PRE_EDIT_INDEX   = 8;                                 //  8;
    static final int POSITION_PRE_EDIT_LENGTH  = POSITION_PRE_EDIT_INDEX + 4;       // 12;
    static final int POSITION_CARET_INDEX      = POSITION_PRE_EDIT_LENGTH + 4;      // 16;
    static final int POSITION_EDIT_INDEX       = POSITION_CARET_INDEX     + 4;      // 20;
    static final int POSITION_EDIT_LENGHT_CHANGE = POSITION_EDIT_INDEX    + 4;      // 24;

    /**
     * The text starts at offset 28, which is also the minimum size, so a packet with empty text is
     * accepted.
     */
    static final int POSITION_CHANGE_STRING      = POSITION_EDIT_LENGHT_CHANGE + 4; 
    static final int SIZE_PACKET_MIN             = POSITION_CHANGE_STRING;

    private     String  changeStr = null;

    CompanionUtilPacketOSKChangeStrings(int preEditIndex, int preEditLength, int caretIndex, int editIndex, int editLengthChange, String changeStr) {

        try{

            byte[] bytesChangeStr = changeStr.getBytes("UTF-16LE");
            // UTF-16LE gives two bytes per char, so "ab" makes 4 bytes and a 32-byte packet.
            int size = POSITION_CHANGE_STRING + bytesChangeStr.length;
            byteBuffer = ByteBuffer.allocate(size);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(size);                                        // PacketSize
            byteBuffer.putInt(CompanionUtilPacket.ID_OSK_CHANGE_STRINGS);
            byteBuffer.putInt(preEditIndex);
            byteBuffer.putInt(preEditLength);
            byteBuffer.putInt(caretIndex);
            byteBuffer.putInt(editIndex);
            byteBuffer.putInt(editLengthChange);
            byteBuffer.put(bytesChangeStr);
        } catch (UnsupportedEncodingException e ) {
        }
    }

    CompanionUtilPacketOSKChangeStrings(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketMinSize(SIZE_PACKET_MIN);
        super.checkPacketId(CompanionUtilPacket.ID_OSK_CHANGE_STRINGS);

        // Every byte after offset 28 belongs to the text, so a 36-byte packet yields 8 bytes,
        // which is four chars.
        byte[] input = new byte[length()-POSITION_CHANGE_STRING];
        byteBuffer.position(POSITION_CHANGE_STRING);
        byteBuffer.get(input, 0, input.length);
        // The relative get moved the position; clear resets position and limit without erasing
        // data, and the int getters use absolute offsets anyway.
        byteBuffer.clear();
        try {
            changeStr = new String(input, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
        }
}

    /**
     * The int getters read their fixed offsets from the kept buffer on every call.
     */
    int getCaretIdx() {
        return byteBuffer.getInt(POSITION_CARET_INDEX);
    }

    String getChangeStr() {
        return changeStr;
    }

    int getEditIndex() {
        return byteBuffer.getInt(POSITION_EDIT_INDEX);
    }

    int getEditLengthChange(){
        return byteBuffer.getInt(POSITION_EDIT_LENGHT_CHANGE);
    }

    int getPreEditIndex() {
        return byteBuffer.getInt(POSITION_PRE_EDIT_INDEX);
    }

    int getPreEditLength() {
        return byteBuffer.getInt(POSITION_PRE_EDIT_LENGTH);
    }

	@Override
	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("preEdIdx["+getPreEditIndex()+"],");
		tmp.append("preEdLen["+getPreEditLength()+"],");
		tmp.append("caretIdx["+getCaretIdx()+"],");
		tmp.append("edIdx["+getEditIndex()+"],");
		tmp.append("edLenChg["+getEditLengthChange()+"],");
		tmp.append("changeString["+getChangeStr()+"]");
		return tmp.toString();
	}
}
