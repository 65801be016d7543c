package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Checked root of the AuthGW, Versa and reason-code exceptions. OAuthResponseParserException does
 * not extend it, so catching this misses parser errors.
 */
public abstract class NpamException extends Exception {

    private static final long serialVersionUID = -5086425954902851113L;

    public NpamException() {
    }

    /**
     * Constructs a new <code>NpamException</code> that includes the current
     * stack trace.
     * @param detailMessage the detail message for this exception.
     */
    public NpamException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new <code>NpamException</code> with the current stack trace
     * and the specified cause.
     * @param throwable the cause of this exception.
     */
    public NpamException(final Throwable throwable) {
        super(throwable);
    }
}
