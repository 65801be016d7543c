package com.draratro.snei.np.android.common.oauth.exception;

/**
 * A protocol error exception in VERSA Access.<br>
 * Carries the HTTP status code and the primitive code of the error,
 * and optionally an error code and an error message.<br>
 * The error code and error message are null when not provided.
 */
public class VersaProtocolException extends VersaException {

	private static final long serialVersionUID = -366173332999989580L;

	private final int httpStatusCode;
	private final int primitiveCode;
	/** Null when not provided. */
	private final String errorCode;
	/** Null when not provided. */
	private final String errorMessage;

	/**
	 * There is no cause or message here, and errorCode and errorMessage stay null.
	 */
	public VersaProtocolException(final int httpStatusCode, final int primitiveCode) {

		this.httpStatusCode = httpStatusCode;
		this.primitiveCode = primitiveCode;
		this.errorCode = null;
		this.errorMessage = null;
	}

	/**
	 * Throwable(cause) makes the cause's toString the detail message. Both strings stay null.
	 */
	public VersaProtocolException(final int httpStatusCode, final int primitiveCode, final Throwable throwable) {

		super(throwable);
		this.httpStatusCode = httpStatusCode;
		this.primitiveCode = primitiveCode;
		this.errorCode = null;
		this.errorMessage = null;
	}

	/**
	 * Mind the argument order: the two strings sit between the status code and the primitive code.
	 */
	public VersaProtocolException(final int httpStatusCode, final String errorCode, final String errorMessage, final int primitiveCode) {

		this.httpStatusCode = httpStatusCode;
		this.primitiveCode = primitiveCode;

		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Return the HTTP status code of this error.
	 * @return The HTTP status code of this error.
	 */
	public int getHttpStatusCode() {
		return this.httpStatusCode;
	}

	/**
	 * Return the Primitive Code of this error.<br>
	 * @return The Primitive Code of this error.
	 */
	public int getPrimitiveCode() {
		return this.primitiveCode;
	}

	/**
	 * Return the Error Code of this error.<br>
	 * @return The Error Code of this error, or 'null' if none was provided.
	 */
	public String getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Return the Error Message of this error.<br>
	 * @return The Error Message of this error, or 'null' if none was provided.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Return the string representation of this exception.
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {

		// Only the status and primitive codes are appended, for example
		// ',http_status_code=401,primitive_code=3'. Read the error code and message through the
		// getters.
		final StringBuilder stringBuilder = new StringBuilder(super.toString());
		final String separator = ",";

		stringBuilder.append(separator);
		stringBuilder.append("http_status_code=").append(this.httpStatusCode);
		stringBuilder.append(separator);
		stringBuilder.append("primitive_code=").append(this.primitiveCode);

		return stringBuilder.toString();
	}
}
