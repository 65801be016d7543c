/*
 * Thrown when parsing fails. It extends Exception directly, so a catch for NpamException does not
 * catch it.
 */
package com.draratro.snei.np.android.common.oauth.exception;

/**
 * For when parser causes error.
 */
public class OAuthResponseParserException extends Exception {

    private static final long serialVersionUID = 8105777754331220339L;

    public OAuthResponseParserException() {
    }

    public OAuthResponseParserException(final String detailMessage) {
        super(detailMessage);
    }

    public OAuthResponseParserException(final Throwable throwable) {
        super(throwable);
    }
}
