/*
 * Defines the shared 8-byte little-endian packet header: a 4-byte total length at offset 0 and a
 * 4-byte packet ID at offset 4. Each subclass either writes its bytes into a newly allocated
 * buffer or wraps a received one. When it wraps one, it calls checkPacketBasic, then a size check,
 * then checkPacketId, and each of these throws CompanionUtilPacketCreateException on a mismatch.
 * Fields are then read with absolute getters from the shared byteBuffer, except strings, which
 * getStringFromByteBuffer copies out by moving the position and then resetting it.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class CompanionUtilPacket {
	static final int POS_LENGTH = 0;
	static final int POSITION_ID = POS_LENGTH + 4;

	/**
	 * ID_CHELLO and ID_SHELLO hold the same value, so a packet with this ID passes checkPacketId
	 * under either name.
	 */
	static final int ID_CHELLO = 0x6f636370;
	static final int ID_SHELLO = 0x6f636370;

	static final int ID_BYE = 0x000004;
	static final int ID_BUFFER_SIZE_REQUEST = 0x000002;
	static final int ID_BUFFER_SIZE_RESULT	= 0x000003;
	static final int ID_INVALID = 0x000000;

	static final int ID_BOOT_REQUEST = 0x00000a;
	static final int ID_BOOT_RESULT = 0x00000b;
	static final int ID_BOOT_REQUEST2 = 0x000024;
	static final int ID_BOOT_RESULT2 = 0x000025;

	static final int ID_CLIENT_APP_INFO_STATUS = 0x000026;
	static final int ID_CLIENT_STATUS = 0x000014;
	static final int ID_SERVER_STATUS = 0x000012;
	static final int ID_HTTPD_STATUS = 0x000016;
	static final int ID_OSK_START_REQUEST = 0x00000c;
	static final int ID_OSK_START_RESULT = 0x00000d;
	static final int ID_OSK_CHANGE_STRINGS = 0x00000e;
	static final int ID_OSK_CONTROL = 0x000010;
	static final int ID_RC_STATUS = 0x00001c;
	static final int ID_SCREEN_STATUS = 0x000018;
	static final int ID_SCREEN_SHOT_REQUEST = 0x000008;
	static final int ID_SCREEN_SHOT_RESULT = 0x000009;
	static final int ID_SEND_KEY_STATUS = 0x000020;
	static final int ID_STANDBY_REQUEST = 0x00001a;
	static final int ID_STANDBY_RESULT = 0x00001b;

	static final int ID_LOGIN_REQUEST = 0x000006;
	static final int ID_LOGIN_REQUEST2 = 0x00001e;
	static final int ID_LOGIN_RESULT = 0x000007;
	static final int ID_LOGOUT_REQEUST = 0x000022;
	static final int ID_LOGOUT_RESULT = 0x000023;

	static final int ID_COMMENT_VIEWER_START_REQUEST = 0x000000000000002A;
	static final int ID_COMMENT_VIEWER_START_RESULT  = 0x000000000000002B;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT = 0x000000000000002C;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT_HALF = 0x000000000000ef;
	static final int ID_COMMENT_VIEWER_EVENT = 0x000000000000030;
	static final int ID_COMMENT_VIEWER_SEND_COMMENT = 0x000000000000032;

	static final int ID_BOOT_DIALOG_CANCEL2 = 0x000000000000028;



	static final int OCCP_OK = 0;
	static final int OCCP_BUSY = 1;
	static final int OCCP_CLIENT_MUST_UPDATE = 2;
	static final int OCCP_SERVER_OBSOLETE = 3;
	static final int OCCP_DENIED = 4;
	static final int OCCP_NO_MEMORY = 5;
	static final int OCCP_AUTH_FAILURE = 6;
	static final int OCCP_MAX_USER = 7;
	static final int OCCP_ALREADY_CONNECTED_SYSCOMP = 8;
	static final int OCCP_PROHIBITED = 9;
	static final int OCCP_ALREADY_RUNNING = 10;
	static final int OCCP_NOT_AUTHENTICATED = 11;
	static final int OCCP_NO_SUCH_GAME = 12;
	static final int OCCP_DOWNLOADING = 13;
	static final int OCCP_INVALID_PARAMETER = 14;
	static final int OCCP_NO_CLIENT = 15;
	static final int OCCP_BOOTING = 16;
	static final int OCCP_ALREADY_CONNECTED_GAMECOMP = 17;
	static final int OCCP_ANOTHER_USER_IS_ACTIVE = 18;
	static final int OCCP_OSK_USED_BY_ANOTHER_USER = 19;
	static final int OCCP_PIN_IS_NEEDED = 20;
	static final int OCCP_NO_LOCAL_ACCOUNT = 21;
	static final int OCCP_PASSCODE_IS_NEEDED = 22;
	static final int OCCP_PIN_IS_UNMATCHED = 23;
	static final int OCCP_PASSCODE_IS_UNMATCHED = 24;
	static final int OCCP_STANDBY_IS_DISABLED = 25;
	static final int OCCP_TOO_MANY_REGISTERED_DEVICES = 26;
	static final int OCCP_ALREADY_LOGGED_OUT = 27;
	static final int OCCP_LOGOUT_FAILED = 28;
	static final int OCCP_LOGIN_MGR_BUSY = 30;
	static final int OCCP_ANOTHER_GAME_IS_ACTIVE = 31;
	static final int OCCP_OFFAIR = 32;

	/**
	 * Holds the whole packet from offset 0; the subclass constructors assign it before any check
	 * or getter runs, since every one of them dereferences it.
	 */
	ByteBuffer byteBuffer = null;


	static final int ERR_NO_NETWORK = 2049;
    static final int ERR_NO_RESPONSE = 2050;
    static final int ERR_NETWORK_DISCONNECTED = 2051;


	void checkPacketBasic() throws CompanionUtilPacketCreateException{

		// Sets little-endian order so the length and ID ints decode the same way the subclasses
		// write them; the subclass constructors also set it before calling here.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Checked first so the getInt at offset 0 and the ID read in checkPacketId cannot run past
		// the limit: anything under 8 bytes is rejected.
		if(byteBuffer.limit()< CompanionUtilPacket.POSITION_ID + 4){
			String message2 = "Packet is too short: less than " + (CompanionUtilPacket.POSITION_ID+4) + " byte";
			throw new CompanionUtilPacketCreateException(message2);
		}

		// The length field must equal the buffer limit exactly; for example a 12-byte buffer must
		// start with the int 12, so both extra and missing bytes fail.
		if(byteBuffer.limit() != byteBuffer.getInt(CompanionUtilPacket.POS_LENGTH)){
			String message2 = "Packet length differ to Length value";
			throw new CompanionUtilPacketCreateException(message2);
		}
	}


	/**
	 * Compares the int at offset 4 with the expected ID; call after checkPacketBasic, which
	 * guarantees those bytes exist and sets the byte order.
	 */
	void checkPacketId(int id) throws CompanionUtilPacketCreateException{
		if(byteBuffer.getInt(CompanionUtilPacket.POSITION_ID) != id){
			String message2 = "Illegal packet ID! correct=" + id + " real=" + byteBuffer.getInt(CompanionUtilPacket.POSITION_ID);
			throw new CompanionUtilPacketCreateException(message2);
		}
	}


	/**
	 * These size checks compare against the buffer limit, not the length field; checkPacketBasic
	 * has already made the two equal.
	 */
	void checkPacketMaxSize(int size) throws CompanionUtilPacketCreateException{
		if(byteBuffer.limit() > size){
			String message2 = "Packet is too long!"+ " max=" + size + " real=" + byteBuffer.limit() ;
			throw new CompanionUtilPacketCreateException(message2);
		}
	}

	void checkPacketMinSize(int size) throws CompanionUtilPacketCreateException {
		if(byteBuffer.limit() < size){
			String message2 = "Packet is too short! min=" + size + " real=" + byteBuffer.limit() ;
			throw new CompanionUtilPacketCreateException(message2);
		}
	}

	void checkPacketSize(int size) throws CompanionUtilPacketCreateException{
		if(byteBuffer.limit() != size){
			String message2 = "Illegal packet size! correct=" + size + " real=" + byteBuffer.limit() ;
			throw new CompanionUtilPacketCreateException(message2);
		}
	}


	/**
	 * Byte列取得
	 *
	 * @return byte列
	 */
	byte[] getByte() {
		// Returns the backing array itself, not a copy, so writes to it change this packet; it
		// spans the whole capacity rather than stopping at the limit.
		return(byteBuffer.array());
	}

	int getID(){
		return(byteBuffer.getInt(CompanionUtilPacket.POSITION_ID));
	}

	int length(){
		return(byteBuffer.getInt(CompanionUtilPacket.POS_LENGTH));
	}

	/**
	 * Copies byteLength bytes from position and decodes them as UTF-8, trimming surrounding spaces
	 * and control characters such as zero padding; returns null when the first byte is zero.
	 * Reading past the limit throws BufferUnderflowException from the get.
	 */
	protected String getStringFromByteBuffer(int position, int byteLength) throws CompanionUtilPacketCreateException
	{
		byte[] titleName = new byte[byteLength];

		((Buffer) byteBuffer).position(position);
		byteBuffer.get(titleName, 0, titleName.length);

		String rsltStr = null;
		if(titleName[0] != 0){
			try {
				rsltStr = new String(titleName, "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
			}
		}
		((Buffer) byteBuffer).clear();
		return rsltStr;
	}

}
