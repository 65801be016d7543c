/*
 * Abstract base for errors raised while accessing the auth gateway; it adds no state and passes a
 * message, a cause or nothing up to NpamException.
 */
package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Abstract exception class for AuthGW Access Exceptions.
 */
public abstract class NpamAuthGatewayException extends NpamException {

    private static final long serialVersionUID = 6233016909519180263L;

    public NpamAuthGatewayException() {
    }

    public NpamAuthGatewayException(final String detailMessage) {
        super(detailMessage);
    }

    public NpamAuthGatewayException(final Throwable throwable) {
        super(throwable);
    }
}
