package com.draratro.snei.np.android.account.error;

/**
 * Puts a server's or a library's own error code into the low half of a reason code family.
 */
public class NpamErrorCodeMapper {

    public static int map(final int base, final int code) {
        return base | (code & 0xFFFF);
    }
}
