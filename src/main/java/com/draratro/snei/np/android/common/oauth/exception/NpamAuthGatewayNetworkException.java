/*
 * Network failure during auth gateway access. It is built only from a cause and carries no message
 * of its own.
 */
package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Network related exception in AuthGW Access.
 */
public class NpamAuthGatewayNetworkException extends NpamAuthGatewayException {

    private static final long serialVersionUID = -876634200524709393L;

    public NpamAuthGatewayNetworkException(final Throwable throwable) {
        super(throwable);
    }
}
