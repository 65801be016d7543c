package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OSKControl packet, both ways: a control of the on-screen keyboard
 */
public class CompanionUtilPacketOSKControl extends CompanionUtilPacket {

    /** packet length */
    static final int SIZE_PACKET = POSITION_ID + 4 + 4;

    static final int POSITION_VALUE = POSITION_ID + 4;

    /** the text is entered: the keyboard closes with it */
    static final int OPTION_ENTER = 1;
    /** the keyboard closes without the text */
    static final int OPTION_CANCEL = 2;

    CompanionUtilPacketOSKControl(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_OSK_CONTROL);
    }

    CompanionUtilPacketOSKControl(int option) {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(SIZE_PACKET);
        byteBuffer.putInt(CompanionUtilPacket.ID_OSK_CONTROL);
        byteBuffer.putInt(option);
    }

    int getOption() {
        return byteBuffer.getInt(POSITION_VALUE);
    }

    @Override
    public String toString() {
        return "option[" + getOption() + "]";
    }
}
