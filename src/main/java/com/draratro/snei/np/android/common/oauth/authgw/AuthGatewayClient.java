package com.draratro.snei.np.android.common.oauth.authgw;

import com.draratro.snei.np.android.common.oauth.client.OAuthClient;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayException;

import java.util.Locale;

/**
 * Asks the auth gateway of the current environment for another app's ticket.
 */
public class AuthGatewayClient {

    /**
     * @param npAppId this app, sent as the device id
     * @param accessToken the signed-in account's access token
     * @param accountType the service entity
     * @param appId the app the ticket is for, sent as the service id
     * @return the Base64-encoded ticket
     */
    public static String requestAuthToken(final String npAppId, final String accountId, final String accessToken,
                                          final String accountType, final String packageName,
                                          final String appSignature, final String appId)
        throws NpamAuthGatewayException {
        return AuthTokenHelper.requestAuthToken(OAuthClient.getEnv(), npAppId, accessToken, accountType, appId, null,
            Locale.getDefault().toLanguageTag());
    }
}
