package com.draratro.snei.np.android.account.error;

/**
 * An NPAM reason code, and whether the user can mend it by signing in through the browser.
 */
public class NpamErrorCode {

    /** a user interface is needed, but no activity was given */
    public static final int UI_REQUIRED = 0x80F00004;
    /** no refresh token is stored */
    public static final int NO_REFRESH_TOKEN = 0x80100001;
    /** the server refused the grant (an expired or revoked refresh token) */
    public static final int INVALID_GRANT = NpamErrorCodeMapper.map(0x80030000, 4159);

    private final int code;

    private NpamErrorCode(final int code) {
        this.code = code;
    }

    public static NpamErrorCode fromCode(final int code) {
        return new NpamErrorCode(code);
    }

    public boolean requiresUserInteraction() {
        return this.code == UI_REQUIRED || this.code == NO_REFRESH_TOKEN || this.code == INVALID_GRANT;
    }
}
