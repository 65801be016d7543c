package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Derivative class of NpamException which contains the error reason code.
 */
public class NpamReasonCodeException extends NpamException {

    private static final long serialVersionUID = 4953539383132110445L;

    private final int reasonCode;

    /**
     * No message or cause is set, so toString shows only the class name and the reason code.
     */
    public NpamReasonCodeException(final int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public NpamReasonCodeException(final int reasonCode, final Throwable throwable) {
        // Throwable(cause) makes the cause's toString the detail message.
        super(throwable);
        this.reasonCode = reasonCode;
    }

    /**
     * Return the error reason code.
     * @return The error reason code.
     */
    public int getReasonCode() {
        return this.reasonCode;
    }

    /**
     * Return the string representation of this exception.
     * The additional information like error reason code in this exception is included, beyond toString() of Exception.<br>
     * @return The String for this exception.
     */
    @Override
    public String toString() {
        // For example, reason code 5 with no message gives 'NpamReasonCodeException' with its
        // package, then ',reason_code=5'.
        final StringBuilder stringBuilder = new StringBuilder(super.toString());
        final String separator = ",";

        stringBuilder.append(separator);
        stringBuilder.append("reason_code=").append(this.reasonCode);

        return stringBuilder.toString();
    }
}
