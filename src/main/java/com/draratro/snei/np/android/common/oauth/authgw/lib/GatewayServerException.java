package com.draratro.snei.np.android.common.oauth.authgw.lib;

/**
 * The Gateway server exception.<br>
 * A <tt>GatewayServerException</tt> represents a Gateway server error.
 *
 */
public class GatewayServerException extends Exception {

    private static final long serialVersionUID = -126210584949128949L;
    private int code;
    private ReasonCode reason;

    /**
     * Constructor.
     *
     * @param reason Reason code
     */
    public GatewayServerException(int reason) {
        // code keeps the raw value, while reason maps unlisted values to REASON_CODE_UNKNOWN. For
        // example, 0x99 keeps code 0x99 and gets UNKNOWN as its reason.
        this.code = reason;
        this.reason = ReasonCode.fromValue(reason);
    }

    /**
     * Reason code.
     * @return reason
     */
    public int getCode() {
        return code;
    }

    /**
     * Reason code.
     * @return reason
     */
    public ReasonCode getReason() {
        return reason;
    }

}
