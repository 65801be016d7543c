/*
 * Wraps a fixed-size little-endian packet with one int result after the common header. A received
 * buffer is checked for basic shape, exact size and the StandbyResult id, and the int constructor
 * builds an outgoing packet.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * StandbyResult packet (result 0, or 25 standby is disabled)
 */
public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {

    /** packet length */
    static final int SIZE_PACKET = POSITION_ID + 4 + 4;

    static final int POSITION_VALUE = POSITION_ID + 4;

    /**
     * The order is set first because the checks and getResult read ints at absolute indexes in the
     * buffer's current order.
     */
    CompanionUtilPacketStandbyResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_STANDBY_RESULT);
    }

    CompanionUtilPacketStandbyResult(int result) {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(SIZE_PACKET);
        byteBuffer.putInt(CompanionUtilPacket.ID_STANDBY_RESULT);
        byteBuffer.putInt(result);
    }

    int getResult() {
        return byteBuffer.getInt(POSITION_VALUE);
    }

    @Override
    public String toString() {
        return "result[" + getResult() + "]";
    }
}
