package com.draratro.snei.np.android.common.oauth.protocol;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

/**
 * Reads the redirect URI that the authorization page sends the browser to.
 */
public class OAuthResponseParser {

    public static AuthorizationResponse parse(final Uri redirect) {
        if (redirect == null || redirect.isOpaque()) {
            return new AuthorizationResponse(null, null, null, null);
        }
        return new AuthorizationResponse(redirect.getQueryParameter("code"), redirect.getQueryParameter("error"),
            redirect.getQueryParameter("error_code"), redirect.getQueryParameter("error_description"));
    }

    /**
     * @throws VersaServerException when the redirect carries an error
     * @throws VersaProtocolException when it carries neither a code nor an error
     */
    public static void checkStatus(final AuthorizationResponse response, final int expectedStatus)
        throws VersaServerException, VersaProtocolException {
        if (response.error != null || response.errorCode != null) {
            int errorCode = 0;
            try {
                errorCode = Integer.parseInt(response.errorCode);
            } catch (final NumberFormatException e) {
                // an error without a numeric code
            }
            throw new VersaServerException(expectedStatus, response.error, errorCode, response.errorDescription);
        }
        if (response.code == null) {
            throw new VersaProtocolException(expectedStatus, 1);
        }
    }
}
