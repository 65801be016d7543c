/*
 * Bundles the client id, secret, scope and redirect URI of an OAuth client. isValid requires the
 * id, scope and redirect URI to be non-null and non-empty, and it never looks at the secret.
 */
package com.draratro.snei.np.android.common.oauth.protocol;

import android.text.TextUtils;

/**
 * The client's part of an OAuth request.
 */
public class OAuthRequest {

    public final String clientId;
    public final String clientSecret;
    public final String scope;
    public final String redirectUri;

    public OAuthRequest(final String clientId, final String clientSecret, final String scope, final String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.redirectUri = redirectUri;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(this.clientId) && !TextUtils.isEmpty(this.scope) && !TextUtils.isEmpty(this.redirectUri);
    }
}
