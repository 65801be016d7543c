package com.draratro.snei.np.android.common.oauth.client;

/**
 * Who an access token belongs to: the account's name, and a digest of its user id.
 */
public class TokenInfo {

    public String accountName;
    public String userId;
}
