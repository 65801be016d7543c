package com.draratro.snei.np.android.common.oauth.protocol;

/**
 * The token endpoint's answer. expiresIn is the expiry time in epoch milliseconds.
 */
public class TokenResponse {

    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public String tokenType;
    public String idToken;
}
