/*
 * Reports an auth gateway server error with an integer code and a message. The message goes up the
 * exception chain, while the code is kept here and shown by toString.
 */
package com.draratro.snei.np.android.common.oauth.exception;

/**
 * AuthGW Server exception.
 */
public class NpamAuthGatewayServerException extends NpamAuthGatewayException {

    private static final long serialVersionUID = 6332119584475947095L;

    private final int errorCode;

    public NpamAuthGatewayServerException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Return the error code.
     * @return The error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder(super.toString());
        final String separator = ",";

        stringBuilder.append(separator);
        // The code follows the base text after a comma, so code 42 adds ",error_code=42".
        stringBuilder.append("error_code=").append(this.errorCode);

        return stringBuilder.toString();
    }
}
