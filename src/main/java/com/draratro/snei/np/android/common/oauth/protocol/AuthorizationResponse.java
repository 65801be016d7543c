/*
 * Holds the four query parameters of an authorization redirect, and any of them may be null. The
 * parser's status check reads the package-private fields directly, while code outside the package
 * reaches only the code, through getCode.
 */
package com.draratro.snei.np.android.common.oauth.protocol;

import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;

/**
 * The parameters of the redirect that ends an authorization in the browser.
 */
public class AuthorizationResponse {

    final String code;
    final String error;
    final String errorCode;
    final String errorDescription;

    AuthorizationResponse(final String code, final String error, final String errorCode, final String errorDescription) {
        this.code = code;
        this.error = error;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /**
     * Throws instead of returning null, so a caller that skipped the status check still fails on a
     * redirect without a code.
     */
    public String getCode() throws OAuthResponseParserException {
        if (this.code == null) {
            throw new OAuthResponseParserException("no code in the redirect");
        }
        return this.code;
    }
}
