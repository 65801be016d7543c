/*
 * Login result packet of 16 bytes: size, id, result and an option word whose bits 0-2 carry the
 * login, camera and standby flags. Outgoing packets are written from values. Received ones are
 * checked for exact size and id, then read on demand.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
    static final int POS_RESULT     = 8;                        // 8   Login Result
    static final int POS_OPTION     = POS_RESULT    + 4;        // 12  mOption

    // Option bit 0 : login option

    static final int OPTION_LOGIN_AUTO_LOGIN                = 0;
    static final int OPTION_LOGIN_AUTO_ACCOUNT_CREATION     = 1;

    //packet Size
    static final int SIZE_PACKET = POS_OPTION+4;    // 16


    // Option bit 1 : camera status

    static final int OPTION_CAMERA_NO_CAMERA        = 0;
    static final int OPTION_CAMERA_HAS_CAMERA       = 1;

    // Option bit 2 : standby mode

    static final int OPTION_STANDBY_MODE_ENABLED    = 0;
    static final int OPTION_STANDBY_MODE_DISABLED   = 1;

    /**
     * Both words are written as given; packing the option bits is left to the caller.
     */
    CompanionUtilPacketLoginResult(int result, int option) {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(SIZE_PACKET);
        byteBuffer.putInt(CompanionUtilPacket.ID_LOGIN_RESULT);
        byteBuffer.putInt(result);                      // Result
        byteBuffer.putInt(option);
    }
    CompanionUtilPacketLoginResult(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_LOGIN_RESULT);
    }

    int getOption() {
        return byteBuffer.getInt(POS_OPTION);
    }

    int getResult() {
        return byteBuffer.getInt(POS_RESULT);
    }

    /**
     * Each flag getter returns 0 or 1. For example, option 5 (binary 101) gives login 1 for auto
     * account creation, camera 0 for no camera and standby 1 for disabled.
     */
    int getLoginOption(){
        return getOption() & 0x1;
    }

    int getCameraOption(){
        // Bit 1-1
        return (getOption() & 0x2)>>>1;
    }

    int getStandbyOption(){
        // Bit 2-1
        return (getOption() & 0x4)>>>2;
    }


	/**
	 * Reads result and option from the buffer on each call; the output ends with a comma.
	 */
	@Override
	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("result["+getResult()+"],");
		tmp.append("option["+getOption()+"],");
		return tmp.toString();
	}
}
