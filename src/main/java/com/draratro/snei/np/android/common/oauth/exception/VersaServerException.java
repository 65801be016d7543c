/*
 * Carries an error answer from the OAuth server as an exception. The constructor stores the HTTP
 * status, the error string, its numeric code and the description, and each getter returns its
 * field unchanged. toString adds the status, error and code to the superclass text but leaves the
 * description out.
 */
package com.draratro.snei.np.android.common.oauth.exception;

/**
 * An error answer of the VERSA (OAuth) server: the HTTP status and the error fields it sent.
 */
public class VersaServerException extends VersaException {

    private static final long serialVersionUID = -1637446785164707263L;

    private final int httpStatusCode;
    private final String error;
    private final int errorCode;
    private final String errorDescription;

    /**
     * The superclass gets no message or cause, since its no-argument constructor runs implicitly,
     * so these four fields are the only detail the exception carries.
     */
    public VersaServerException(final int httpStatusCode, final String error, final int errorCode,
                                final String errorDescription) {
        this.httpStatusCode = httpStatusCode;
        this.error = error;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public String getError() {
        return this.error;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }

    @Override
    public String toString() {
        return super.toString() + ",http_status_code=" + this.httpStatusCode + ",error=" + this.error
            + ",error_code=" + this.errorCode;
    }
}
