package com.draratro.snei.np.android.common.oauth.exception;

/**
 * An unexpected failure inside the library, with its reason code.
 */
public class NpamInternalException extends RuntimeException {

    private static final long serialVersionUID = 3541172658710348201L;

    private final int reasonCode;

    public NpamInternalException(final int reasonCode, final Throwable throwable) {
        super(throwable);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return this.reasonCode;
    }
}
