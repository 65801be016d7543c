package com.draratro.snei.np.android.common.oauth.authgw.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Authgateway reason code enumeration.
 *
 */
public enum ReasonCode {
    /** Service ended */
    REASON_CODE_00(0x00, "Service has been ended."),
    /** Service unavailable */
    REASON_CODE_01(0x01, "Service is unavailable temporarily."),
    /** Slow response */
    REASON_CODE_02(0x02, "Service is busy."),
    /** Maintenance */
    REASON_CODE_03(0x03, "Service is unavailable due to maintenance."),
    /** Invalid data length */
    REASON_CODE_10(0x10, "Invalid data length."),
    /** Invalid user agent */
    REASON_CODE_11(0x11, "Invalid user-agent"),
    /** Unsupported Version */
    REASON_CODE_12(0x12, "Unsupported version."),
    /** Invalid Content-Type */
    REASON_CODE_13(0x13, "Invalid content-type."),
    /** Invalid Service ID */
    REASON_CODE_20(0x20, "Invalid Service ID."),
    /** Invalid user details */
    REASON_CODE_21(0x21, "Invalid user\u2019s credentials."),
    /** Invalid entitlement ID */
    REASON_CODE_22(0x22, "Invalid entitlement ID."),
    /** Invalid consumed count */
    REASON_CODE_23(0x23, "Invalid consumed count."),
    /** Invalid Console ID */
    REASON_CODE_24(0x24, "Invalid console id."),
    /** Invalid Session ID */
    REASON_CODE_26(0x26, "Invalid session ID."),
    /** Suspended Console ID */
    REASON_CODE_27(0x27, "Console id suspended."),
    /** Invalid Service Entity */
    REASON_CODE_28(0x28, "Invalid service entity"),
    /** Closed account */
    REASON_CODE_30(0x30, "The account is closed."),
    /** Suspended account */
    REASON_CODE_31(0x31, "The account is suspended."),
    /** Require re-approve EULA (Deprecated) */
    REASON_CODE_32(0x32, "The account needs re-approval of EULA (DEPRECATED)."),
    /** Import Unified-ID */
    REASON_CODE_35(0x35, "Unified ID account needs import."),
    /** EULA reacceptance required */
    REASON_CODE_40(0x40, "The account needs reacceptance of EULA."),
    /** Account upgrade required */
    REASON_CODE_41(0x41, "The account needs upgrade."),
    /** EULA reacceptance required for a sub-account */
    REASON_CODE_4f(0x4f, "The account needs reacceptance of EULA, but it's a sub-account."),
    /** Inactive online activation id */
    REASON_CODE_51(0x51, "The console has not been activated yet."),
    /** Primary console id cannot be changed */
    REASON_CODE_52(0x52, "The primary console cannot be changed."),
    /** The console cannot get the content because the content has been already bound to other console */
    REASON_CODE_53(0x53, "The console cannot get the content because the content has been already bound to other console."),
    /** The passwd has been expired. */
    REASON_CODE_60(0x60, "Passowd expired"),
    /** Internal error */
    REASON_CODE_80(0x80, "Unknown server error"),
    /** Undefined Reason Code */
    REASON_CODE_UNKNOWN(0xffffffff, "Unkwon error"),
    /** Illegal header */
    REASON_CODE_ILLEGALHEADER(0xfffffffe, "Illegal header");

    /**
     * The map is filled once by the static block below. The enum constants already exist when that
     * block runs.
     */
    private static Map<Integer, ReasonCode> CODES_BY_VALUE = new HashMap<Integer, ReasonCode>();

    static {
        for (ReasonCode thisCodes : ReasonCode.values()) {
            // Values must be unique, because a duplicate would replace the earlier entry in the
            // map.
            CODES_BY_VALUE.put(thisCodes.getValue(), thisCodes);
        }
    }

    private int value = 0;
    private String description = null;

    private ReasonCode(int iValue, String desc) {
        this.value = iValue;
        this.description = desc;
    }

    /**
     * Get value of the reason code.
     * @return code
     */
    public int getValue() {
        // The int literals 0xffffffff and 0xfffffffe are returned as -1 and -2.
        return value;
    }

    /**
     * Get ReasonCode enum from code.
     * @param iValue reason code
     * @return ReasonCode enum
     */
    public static ReasonCode fromValue(int iValue) {
        ReasonCode codes = CODES_BY_VALUE.get(iValue);
        // This never returns null. Unlisted values, such as 0x99, give REASON_CODE_UNKNOWN.
        return (codes == null) ? REASON_CODE_UNKNOWN : codes;
    }

    /**
     * Get description of the reason code.
     * @return description
     */
    public String getDescription() {
        return description;
    }
}
