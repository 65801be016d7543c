/*
 * Assembles outgoing login request packets in one of two layouts. The seven-argument constructor
 * writes the 384-byte form: size, id, a 4-byte passcode and an info word. Fixed slots of 64, 256,
 * 16, 16 and 16 bytes follow for account id, companion name, OS name, model name and PIN, each
 * copied from default-charset bytes into a zero-filled array. The two-argument constructor writes
 * a 28-byte form of size, id, a 16-byte credential and an info word. A passcode, account id or PIN
 * that is too long, or a credential not exactly 16 bytes, throws; over-long names are shortened
 * instead.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {
	static final int INFO_ACCOUNT_ID_HASHED = 0;
	static final int INFO_ACCOUNT_ID_RAW = 1;
	static final int INFO_KIND_SYSTEMCOMPANION  = 0;
	static final int INFO_KIND_GAMECOMPANION    = 1;
	static final int INFO_DEVICE_ANDROID  = 0;
	static final int INFO_DEVICE_IOS = 1;
	static final int INFO_DEVICE_VITA = 2;
	static final int INFO_DEVICE_OTHERS = 3;
	/**
	 * Prefix for log lines written when name truncation fails.
	 */
	private static final String className = CompanionUtilPacketLoginRequest.class.getSimpleName();
    static final int INFO_SDK_VERSION = 3;
    static final int POSITION_PASS_CODE         = 8;                            //Size:08
    static final int PASS_CODE_LEN              = 4;

    /**
     * Offsets chain from the passcode: 8+4 = 12 for info, 16 for account id and 80 for the
     * companion name. They continue with 336 for OS name, 352 for model name and 368 for the PIN.
     */
    static final int POSITION_INFO              = POSITION_PASS_CODE+ PASS_CODE_LEN;//12
    static final int POSITION_ACCOUNT_ID        = POSITION_INFO     + 4;          //16
    static final int ACCOUNT_ID_LEN             = 64;

    static final int POSITION_COMPANION_NAME    = POSITION_ACCOUNT_ID + ACCOUNT_ID_LEN;          //80
    static final int COMPANION_NAME_LEN         = 256;
    static final int POSITION_OS_VERSION        = POSITION_COMPANION_NAME + COMPANION_NAME_LEN;        //336
    static final int OS_VERSION_LEN             = 16;
    static final int POSITION_MODEL_NAME        = POSITION_OS_VERSION     + OS_VERSION_LEN;             //352
    static final int MODEL_NAME_LEN             = 16;
    static final int POSITION_PIN_CODE          = POSITION_MODEL_NAME     + MODEL_NAME_LEN;             //368
    static final int PIN_CODE_LEN               = 16;
    /**
     * Written as a literal; it equals the PIN offset 368 plus its 16 bytes.
     */
    static final int SIZE_PACKET  = 384;

    CompanionUtilPacketLoginRequest(int info,String accountId,String companionName,String osName,String modelName,String passcode,String pinCode) throws CompanionUtilPacketCreateException {
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(SIZE_PACKET);
        byteBuffer.putInt(CompanionUtilPacket.ID_LOGIN_REQUEST2);
        // Each put advances the position, so the order of writes fixes the layout. The fresh array
        // is zero-filled, so a 2-byte passcode is padded with two zeros, and one over 4 bytes
        // throws.
        byte[] passcodeBuffer = new byte[PASS_CODE_LEN];
        int placeSize = 0;
        if(passcode.getBytes().length <= passcodeBuffer.length) placeSize = passcode.getBytes().length;
        else throw new CompanionUtilPacketCreateException("pass code is wrong");
        System.arraycopy(passcode.getBytes(), 0, passcodeBuffer, 0, placeSize);
        byteBuffer.put(passcodeBuffer);
        byteBuffer.putInt(info);
        byte[] accountIdBuffer = new byte[ACCOUNT_ID_LEN];
        if(accountId.getBytes().length <= accountIdBuffer.length) placeSize = accountId.getBytes().length;
        else throw new CompanionUtilPacketCreateException("account ID is wrong");
        System.arraycopy(accountId.getBytes(), 0, accountIdBuffer, 0, placeSize);
        byteBuffer.put(accountIdBuffer);
        byte[] companionNameByte = new byte[COMPANION_NAME_LEN];
        // When the name's bytes exceed the slot, it is passed to StringTruncator.truncate with the
        // slot size and UTF-8. If that throws, the error is only logged and the name is used as it
        // was.
        if (companionName.getBytes().length > companionNameByte.length) {
            try {
                companionName = StringTruncator.truncate(companionName, companionNameByte.length, "UTF-8");
            } catch (UnsupportedCharsetException e) {
                CompanionUtilLog.e(className + "(companionName) " + e.getClass());
            } catch (CharacterCodingException e) {
                CompanionUtilLog.e(className + "(companionName) " + e.getClass());
            }
        }
        placeSize = companionName.getBytes().length;
        System.arraycopy(companionName.getBytes(), 0, companionNameByte, 0, placeSize);
        byteBuffer.put(companionNameByte);

        byte[] osVersionByte = new byte[OS_VERSION_LEN];
        // Same shortening as the companion name, with a 16-byte slot.
        if (osName.getBytes().length > osVersionByte.length) {
            try {
                osName = StringTruncator.truncate(osName, osVersionByte.length, "UTF-8");
            } catch (UnsupportedCharsetException e) {
                CompanionUtilLog.e(className + "(osVersionByte) " + e.getClass());
            } catch (CharacterCodingException e) {
                CompanionUtilLog.e(className + "(osVersionByte) " + e.getClass());
            }
        }
        placeSize = osName.getBytes().length;
        System.arraycopy(osName.getBytes(), 0, osVersionByte, 0, placeSize);
        byteBuffer.put(osVersionByte);

        byte[] modelNameByte = new byte[MODEL_NAME_LEN];
        // Same shortening again for the 16-byte model slot.
        if (modelName.getBytes().length > modelNameByte.length) {
            try {
                modelName = StringTruncator.truncate(modelName, modelNameByte.length, "UTF-8");
            } catch (UnsupportedCharsetException e) {
                CompanionUtilLog.e(className + "(model name) " + e.getClass());
            } catch (CharacterCodingException e) {
                CompanionUtilLog.e(className + "(model name) " + e.getClass());
            }
        }
        placeSize = modelName.getBytes().length;
        System.arraycopy(modelName.getBytes(), 0, modelNameByte, 0, placeSize);
        byteBuffer.put(modelNameByte);
        byte[] pinCodeBuffer = new byte[PIN_CODE_LEN];
        // The PIN follows the passcode rule: up to 16 bytes, zero-padded, and longer throws.
        if(pinCode.getBytes().length <= pinCodeBuffer.length) placeSize = pinCode.getBytes().length;
        else throw new CompanionUtilPacketCreateException("pinCode is wrong");
        System.arraycopy(pinCode.getBytes(), 0, pinCodeBuffer, 0, placeSize);
        byteBuffer.put(pinCodeBuffer);
    }

    CompanionUtilPacketLoginRequest(String credential,int info)
            throws CompanionUtilPacketCreateException {

    	    // 28 bytes: 4 for size, 4 for id, 16 for the credential and 4 for info.
    	    byteBuffer = ByteBuffer.allocate(28);
    	    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            byteBuffer.putInt(28);
            byteBuffer.putInt(CompanionUtilPacket.ID_LOGIN_REQUEST);
            byte[] credentialBytes = credential.getBytes();
            // Checked in default-charset bytes, so 16 characters that encode to more than 16 bytes
            // are rejected.
            if(credentialBytes.length != 16){
                throw new CompanionUtilPacketCreateException("credential is wrong");
            }
            byteBuffer.put(credentialBytes);
            byteBuffer.putInt(info);
    }

    /**
     * Reads offset 12, the info slot of the 384-byte layout.
     */
    int getInfo() {
    	return byteBuffer.getInt(POSITION_INFO);
    }
}
