package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when the caller needs a capability version that this library does not offer.
 */
public class InsufficientApkCapabilityException extends Exception {

    private static final long serialVersionUID = -4424807136851870431L;

    public InsufficientApkCapabilityException(final String detailMessage) {
        super(detailMessage);
    }
}
