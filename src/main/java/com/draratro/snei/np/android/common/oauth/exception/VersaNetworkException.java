/*
 * Network failure during VERSA access. Its two constructors accept only an I/O exception or an
 * HTTP authentication exception, and hand it to VersaException as the cause.
 */
package com.draratro.snei.np.android.common.oauth.exception;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;

/**
 * Network related exception in VERSA Access.
 */
public class VersaNetworkException extends VersaException {

    private static final long serialVersionUID = 5183034901993340519L;

    public VersaNetworkException(final IOException ioException) {
        super(ioException);
    }

    public VersaNetworkException(final AuthenticationException authenticationException) {
        super(authenticationException);
    }
}
