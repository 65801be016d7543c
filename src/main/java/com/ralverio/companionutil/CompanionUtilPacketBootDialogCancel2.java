/*
 * Wraps a fixed-size little-endian packet that carries one int, the obstruction dialog id, after
 * the common header. One constructor checks a received buffer and the other builds an outgoing
 * one. getObstructionDialogId reads by absolute index, so it works on either kind.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BootDialogCancel2 packet: declines the console's dialog about the game that is active
 */
public class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {

    /** packet length */
    static final int SIZE_PACKET = POSITION_ID + 4 + 4;

    /**
     * The value starts right after the 4-byte id field.
     */
    static final int POSITION_VALUE = POSITION_ID + 4;

    /**
     * The order is set before the checks so the header ints are read little-endian. The caller's
     * buffer is kept as is, without copying, so later changes to it show here.
     */
    CompanionUtilPacketBootDialogCancel2(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_BOOT_DIALOG_CANCEL2);
    }

    /**
     * Writes size, id and value with relative puts, so the buffer's position ends after the value.
     */
    CompanionUtilPacketBootDialogCancel2(int obstructionDialogId) {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(SIZE_PACKET);
        byteBuffer.putInt(CompanionUtilPacket.ID_BOOT_DIALOG_CANCEL2);
        byteBuffer.putInt(obstructionDialogId);
    }

    int getObstructionDialogId() {
        return byteBuffer.getInt(POSITION_VALUE);
    }

    @Override
    public String toString() {
        return "obstructionDialogId[" + getObstructionDialogId() + "]";
    }
}
