/*
 * Builds or parses the 280-byte second boot result, which carries a result, an obstruction type
 * and dialog ID, title strings and an option. Parsing checks length, size and ID, then decodes
 * four strings into fields at once, while each int getter reads the buffer again. Some string
 * areas share bytes: the boot title name and the obstruction title name both read the 128 bytes at
 * offset 32, and the 12 bytes at offset 20 serve as both the boot title ID and the tail of
 * obstruction title name 2. The result-only constructor leaves every string field null.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * BootResult2パケット
 */
public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
    /** 起動要求のタイトルIDの長さ */
    static final int BOOT_TITLE_ID_LEN = 12;
    /** 起動要求のタイトル名の長さ */
    static final int BOOT_TITLE_NAME_LEN = 128;
    /** パケット長 */
    static final int SIZE_PACKET = 280;
    /** result位置 */
    static final int POSITION_RESULT = POSITION_ID + 4;
    /** obstructionType位置 */
    static final int POSITION_OBSTRUCTION_TYPE = POSITION_RESULT + 4;
    static final int RESERVED1_LEN = 12;
    /**
     * Offset 20, the same as POSITION_BOOT_TITLE_ID: result sits at 8, obstruction type at 12 and
     * dialog ID at 16, then this 12-byte area runs up to 32.
     */
    static final int POSITION_RESERVED1 = POSITION_OBSTRUCTION_TYPE + 4 + 4;
    /** obstructionDialogId位置 */
    static final int POSITION_OBSTRUCTION_DIALOG_ID = POSITION_OBSTRUCTION_TYPE + 4;
    /** 起動要求のタイトルID位置 */
    static final int POSITION_BOOT_TITLE_ID = POSITION_OBSTRUCTION_DIALOG_ID + 4;
    /** 起動要求のタイトル名位置 */
    static final int POSITION_BOOT_TITLE_NAME = POSITION_BOOT_TITLE_ID + BOOT_TITLE_ID_LEN;

    static final int OBSTRUCTION_TITLE_NAME_LEN = 128;
    /** 他のアプリケーションのタイトル名位置 */
    static final int POSITION_OBSTRUCTION_TITLE_NAME = POSITION_BOOT_TITLE_NAME;
    /**
     * Name 2 is 116 bytes from offset 160 plus 12 bytes from offset 20, which makes 128 in total,
     * the same as the first name.
     */
    static final int OBSTRUCTION_TITLE_NAME2_1_LEN = 116;
    static final int OBSTRUCTION_TITLE_NAME2_2_LEN = 12;
    /** 他のアプリケーションのタイトル名2(後半部分)位置 */
    static final int POSITION_OBSTRUCTION_TITLE_NAME2_2 = POSITION_RESERVED1;
    /** 他のアプリケーションのタイトル名2(前半部分)位置 */
    static final int POSITION_OBSTRUCTION_TITLE_NAME2_1 =
        POSITION_OBSTRUCTION_TITLE_NAME + OBSTRUCTION_TITLE_NAME_LEN;
    /**
     * Bytes 160 to 275 double as name 2's first part, and option follows at 160 + 116 = 276; its 4
     * bytes end exactly at the 280-byte packet size.
     */
    static final int RESERVED2_LEN = 116;
    /** 予約領域の先頭位置 */
    static final int POSITION_RESERVED2 = POSITION_OBSTRUCTION_TITLE_NAME2_1;
    /** optionId位置 */
    static final int POSITION_OPTION = POSITION_RESERVED2 + RESERVED2_LEN;
    public static final int OBSTRUCTION_TYPE_NONE = 0;
    public static final int OBSTRUCTION_TYPE_EXIT = 1;
    public static final int OBSTRUCTION_TYPE_REBOOT = 2;
    public static final int OBSTRUCTION_TYPE_SUSPEND = 3;
    
    /**
     * Raw decoded strings, not yet trimmed; null when the area's first byte is zero or when the
     * packet was built from a result alone. The getters trim them on each call.
     */
    private String obstructionTitleName = null;
    private String obstructionTitleName2 = null;
    private String bootTitleId = null;
    private String bootTitleName = null;
    
    /**
     * コンストラクタ
     *
     */
	CompanionUtilPacketBootResult2(int result){
        // Only the header and result are written; the other 268 bytes stay zero.
        byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(CompanionUtilPacket.ID_BOOT_RESULT2);
		byteBuffer.putInt(result);
	}
    
    CompanionUtilPacketBootResult2(ByteBuffer byteBuffer)
        throws CompanionUtilPacketCreateException {

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;

        super.checkPacketBasic();
        // An exact 280-byte size keeps every absolute and relative read below within the limit.
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(CompanionUtilPacket.ID_BOOT_RESULT2);

        byte[] obstructionName = new byte[OBSTRUCTION_TITLE_NAME_LEN];
        ((Buffer) this.byteBuffer).position(POSITION_OBSTRUCTION_TITLE_NAME);
        this.byteBuffer.get(obstructionName, 0, obstructionName.length);
        ((Buffer) this.byteBuffer).clear();
        if (obstructionName[0] != 0) {
            try {
                obstructionTitleName = new String(obstructionName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        // タイトル名2は前半と後半の二つの領域から組み立てる
        byte[] obstructionName2 = new byte[OBSTRUCTION_TITLE_NAME_LEN];
        ((Buffer) this.byteBuffer).position(POSITION_OBSTRUCTION_TITLE_NAME2_1);
        // The first part fills array bytes 0 to 115 and the second fills 116 to 127, so a UTF-8
        // character split across the two areas is joined again before decoding.
        this.byteBuffer.get(obstructionName2, 0, OBSTRUCTION_TITLE_NAME2_1_LEN);
        ((Buffer) this.byteBuffer).clear();
        ((Buffer) this.byteBuffer).position(POSITION_OBSTRUCTION_TITLE_NAME2_2);
        this.byteBuffer.get(obstructionName2, OBSTRUCTION_TITLE_NAME2_1_LEN, OBSTRUCTION_TITLE_NAME2_2_LEN);
        ((Buffer) this.byteBuffer).clear();
        // Only the first byte decides whether the field is empty; trailing zero padding stays in
        // the string until the getter trims it.
        if (obstructionName2[0] != 0) {
            try {
                obstructionTitleName2 = new String(obstructionName2, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        byte[] titleId = new byte[BOOT_TITLE_ID_LEN];
        ((Buffer) this.byteBuffer).position(POSITION_BOOT_TITLE_ID);
        this.byteBuffer.get(titleId, 0, titleId.length);
        ((Buffer) this.byteBuffer).clear();
        if (titleId[0] != 0) {
            try {
                bootTitleId = new String(titleId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }

        byte[] titleName = new byte[BOOT_TITLE_NAME_LEN];
        ((Buffer) this.byteBuffer).position(POSITION_BOOT_TITLE_NAME);
        this.byteBuffer.get(titleName, 0, titleName.length);
        ((Buffer) this.byteBuffer).clear();
        if (titleName[0] != 0) {
            try {
                bootTitleName = new String(titleName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
            }
        }
    }

	/**
	 * The int getters read by absolute offset, so they behave the same for built and parsed
	 * packets.
	 */
	int getResult(){
	    return byteBuffer.getInt(POSITION_RESULT);
	}
	
	int getObstructionType(){
	    return byteBuffer.getInt(POSITION_OBSTRUCTION_TYPE);
	}
	
	int getObstructionDialogId(){
	    return(byteBuffer.getInt(POSITION_OBSTRUCTION_DIALOG_ID));
	}

	int getOption(){
		return(byteBuffer.getInt(POSITION_OPTION));
	}

	String getObstructionTitleName(){
		// trim strips zero padding as well as spaces, because it removes every leading and
		// trailing character up to U+0020.
		return obstructionTitleName == null ? null : obstructionTitleName.trim();
	}

	String getObstructionTitleName2(){
		return obstructionTitleName2 == null ? null : obstructionTitleName2.trim();
	}

	String getBootTitleId() {
	    return bootTitleId == null ? null : bootTitleId.trim();
	}
	
	String getBootTitleName() {
		return bootTitleName == null ? null : bootTitleName.trim();
	}

	@Override
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("result[" + getResult() + "]," );
	    sb.append("obstruction_type[" + getObstructionType() + "]," );
	    sb.append("obstruction_DialogId[" + getObstructionDialogId() + "]," );
		sb.append("obstruction_TitleName[" + getObstructionTitleName() + "]," );
		sb.append("obstruction_TitleName2[" + getObstructionTitleName2() + "]," );

		sb.append("option[" + getOption() + "]" );

	    return(sb.toString());
	}
}
