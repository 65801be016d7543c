package com.draratro.snei.np.android.common.oauth.exception;

/**
 * A protocol error exception in AuthGW Access.<br>
 * Carries the HTTP status code and the primitive code of the error.
 */
public class NpamAuthGatewayProtocolException extends NpamAuthGatewayException {

    private static final long serialVersionUID = 1818673088827010409L;

    private final int httpStatusCode;
    private final int primitiveCode;
    /** Always null. */
    private final String errorCode;
    /** Always null. */
    private final String errorMessage;

    /**
     * @param httpStatusCode The http status code from api server.
     * @param primitiveCode The primitive code from api server.
     */
    public NpamAuthGatewayProtocolException(final int httpStatusCode, final int primitiveCode) {
        // Only the two codes are set. No message or cause reaches super, and errorCode and
        // errorMessage stay null.
        this.httpStatusCode = httpStatusCode;
        this.primitiveCode = primitiveCode;
        this.errorCode = null;
        this.errorMessage = null;
    }

    /**
     * Return the Primitive Code of this error.<br>
     * @return The Primitive Code of this error.
     */
    public int getPrimitiveCode() {
        return this.primitiveCode;
    }

    @Override
    public String toString() {
        // With no message, the output is like 'NpamAuthGatewayProtocolException' with its package,
        // then ',http_status_code=500,primitive_code=2'.
        final StringBuilder stringBuilder = new StringBuilder(super.toString());
        final String separator = ",";

        stringBuilder.append(separator);
        stringBuilder.append("http_status_code=").append(this.httpStatusCode);
        stringBuilder.append(separator);
        stringBuilder.append("primitive_code=").append(this.primitiveCode);

        return stringBuilder.toString();
    }
}
