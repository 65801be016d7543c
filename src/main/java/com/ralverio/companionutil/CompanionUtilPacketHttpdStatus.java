/*
 * Reads a received 20-byte status packet holding a status word, a port and an option word, each
 * read from the buffer on every call. The option word packs orientation in bits 0-1, language in
 * bits 2-7 and a host-information flag in bit 8. It also packs time format in bit 9, summertime in
 * bit 10, date format in bits 11-12 and a time-zone offset in bits 13-23. Every option getter
 * except orientation checks the flag first and returns 0 when it is clear.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {

	/**
	 * Status codes fit the two low bits that getStatusHttpd keeps.
	 */
	public static final int STATUS_STOPPED						= 0x00000000;
	public static final int STATUS_SUSPENDED					= 0x00000001;
	public static final int STATUS_NOT_PERMITED					= 0x00000002;
	public static final int STATUS_ACCESSIBLE					= 0x00000003;

	public static final int OPTION_DEFAULT						= 0x00000000;
	public static final int OPTION_PORTRAIT						= 0x00000001;
	public static final int OPTION_LANDSCAPE					= 0x00000002;

	/**
	 * Language codes run 0-20, while the field from getOptionLanguage is 6 bits wide and can hold
	 * up to 63.
	 */
	public static final int OPTION_LANGUAGE_0					= 0x00000000;
	public static final int OPTION_LANGUAGE_1					= 0x00000001;
	public static final int OPTION_LANGUAGE_2					= 0x00000002;
	public static final int OPTION_LANGUAGE_3					= 0x00000003;
	public static final int OPTION_LANGUAGE_4					= 0x00000004;
	public static final int OPTION_LANGUAGE_5					= 0x00000005;
	public static final int OPTION_LANGUAGE_6					= 0x00000006;
	public static final int OPTION_LANGUAGE_7					= 0x00000007;
	public static final int OPTION_LANGUAGE_8					= 0x00000008;
	public static final int OPTION_LANGUAGE_9					= 0x00000009;
	public static final int OPTION_LANGUAGE_10					= 0x0000000a;
	public static final int OPTION_LANGUAGE_11					= 0x0000000b;
	public static final int OPTION_LANGUAGE_12					= 0x0000000c;
	public static final int OPTION_LANGUAGE_13					= 0x0000000d;
	public static final int OPTION_LANGUAGE_14					= 0x0000000e;
	public static final int OPTION_LANGUAGE_15					= 0x0000000f;
	public static final int OPTION_LANGUAGE_16					= 0x00000010;
	public static final int OPTION_LANGUAGE_17					= 0x00000011;
	public static final int OPTION_LANGUAGE_18					= 0x00000012;
	public static final int OPTION_LANGUAGE_19					= 0x00000013;
	public static final int OPTION_LANGUAGE_20					= 0x00000014;

	public static final int OPTION_TIME_FORMAT_12				= 0x00000000;
	public static final int OPTION_TIME_FORMAT_24				= 0x00000001;

	public static final int OPTION_SUMMERTIME_DISABLE			= 0x00000000;
	public static final int OPTION_SUMMERTIME_ENABLE			= 0x00000001;

	public static final int OPTION_DATE_FORMAT_YMD				= 0x00000000;
	public static final int OPTION_DATE_FORMAT_DMY				= 0x00000001;
	public static final int OPTION_DATE_FORMAT_MDY				= 0x00000002;

	static final int POSITION_STATUS    = 8;             //  8
	static final int POSITION_PORT      = POSITION_STATUS + 4;//12
	static final int POSITION_OPTION    = POSITION_PORT   + 4;//16

    static final int SIZE_PACKET = POSITION_OPTION  + 4;    // 20


    CompanionUtilPacketHttpdStatus(ByteBuffer byteBuffer)
            throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_HTTPD_STATUS);
    }

	public int getOption() {
		return byteBuffer.getInt(POSITION_OPTION);
	}

	public int getOptionDateFormat() {
		int dateFormat = OPTION_DEFAULT;

		if ( isSupportHostInfomation() ) {
			int option = getOption();
			// Mask 0x1800 keeps bits 11-12: option 0x1100 gives 0x1000>>>11 = 2, the MDY order.
			dateFormat = (option & 0x00001800);
			dateFormat = dateFormat >>> 11;
		} else {
			// do nothing
		}

		return dateFormat;
	}

	public int getOptionLanguage() {
		int language = OPTION_DEFAULT;

		if ( isSupportHostInfomation() ) {
			int option = getOption();
			// Mask 0xfc keeps bits 2-7: option 0x114 gives 0x14>>>2 = 5.
			language = option & 0x000000fc;
			language = language >>> 2;
		} else {
			// do nothing
		}

		return language;
	}

	/**
	 * Orientation is decoded whether or not the host-information flag is set.
	 */
	public int getOptionOrientation() {
		int option     = 0;
		int orientation = OPTION_DEFAULT;

		option = getOption();
		orientation = option & 0x00000003;

		return orientation;
	}

	public int getOptionSummertimeSetting() {
		int summertime = OPTION_SUMMERTIME_DISABLE;

		if ( isSupportHostInfomation() ) {
			int option = getOption();
			// Bit 10 alone: 0x400 gives 1, summertime enabled.
			summertime = option & 0x00000400;
			summertime = summertime >>> 10;
		} else {
			// do nothing
		}

		return summertime;
	}

	public int getOptionTimeFormat() {
		int timeFormat = OPTION_TIME_FORMAT_12;

		if ( isSupportHostInfomation() ) {
			int option = getOption();
			// Bit 9 alone: 0x200 gives 1, the 24-hour code.
			timeFormat = option & 0x00000200;
			timeFormat = timeFormat >>> 9;
		} else {
			// do nothing
		}

		return timeFormat;
	}

	public int getOptionTimeZoneOffset() {
		int timeZoneOffset = 0;

		if ( isSupportHostInfomation() ) {
			int option = getOption();
			// Mask 0x00ffe000 keeps bits 13-23, which the shift moves to the range 0-2047.
			timeZoneOffset = option & 0x00ffe000;
			timeZoneOffset = timeZoneOffset >>> 13;
			// 11-bit signed value
			if ( timeZoneOffset >= 1024 ) {
				// Raw values 1024-2047 become -1024 to -1, so 2040 gives -8 while 1023 stays 1023.
				timeZoneOffset -= 2048;
			}
		} else {
			// do nothing
		}

		return timeZoneOffset;
	}

	public int getPort() {
		return byteBuffer.getInt(POSITION_PORT);
	}

	public int getStatus() {
		return byteBuffer.getInt(POSITION_STATUS);
	}

	/**
	 * Unlike getStatus, this keeps only the low two bits, so a status of 7 reads as 3, the
	 * accessible code.
	 */
	public int getStatusHttpd() {
		int status = byteBuffer.getInt(POSITION_STATUS);
		return status & 0x00000003;
	}

	public boolean isSupportHostInfomation() {
		boolean result = false;

		// Bit 8 (0x100) gates every host-information getter; option 0x101 sets it, 0x001 does not.
		if ( ( getOption() & 0x00000100 ) != 0 ) {
			result = true;
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("status["+getStatus()+"],");
		tmp.append("port["+getPort()+"],");
		tmp.append("option["+getOption()+"]");
		return tmp.toString();
	}
}
