package com.draratro.snei.np.android.common.oauth.authgw;

import android.text.TextUtils;
import android.util.Base64;

import com.draratro.snei.np.android.common.oauth.authgw.lib.AuthGatewayException;
import com.draratro.snei.np.android.common.oauth.authgw.lib.AuthTokenRequest;
import com.draratro.snei.np.android.common.oauth.authgw.lib.GatewayServerException;
import com.draratro.snei.np.android.common.oauth.authgw.lib.HttpResponseException;
import com.draratro.snei.np.android.common.oauth.authgw.lib.ReasonCode;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayNetworkException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayServerException;
import com.draratro.snei.np.android.common.oauth.exception.NpamInternalException;

import java.io.IOException;

public class AuthTokenHelper {

    /**
     * Request auth token to authgw.
     *
     * @param environment environment value used in the host name.
     * @param clientId client id, sent as the device id.
     * @param accessToken access token.
     * @param serviceEntity the service entity for entitlement.
     * @param serviceId service id for entitlement.
     * @param version version of requested token, "3.0" when empty.
     * @param acceptLang language code.
     *
     * @return Base64-encoded auth token.
     * @throws NpamAuthGatewayException auth gw error.
     */
    public static String requestAuthToken(String environment, String clientId, String accessToken, String serviceEntity, String serviceId, String version, String acceptLang)
        throws NpamAuthGatewayException {

        // A null or empty version becomes "3.0", so buildRequest's null-version check is never
        // reached from this method.
        if (TextUtils.isEmpty(version)) {
            version = "3.0";
        }

        // 90000 ms is 90 seconds. It is used for both the connection timeout and the socket read
        // timeout.
        int timeout = 90000;
        AuthTokenRequest authTokenRequest = new AuthTokenRequest(
                environment, timeout, timeout, acceptLang, version);

        byte[] data;

        try {
            authTokenRequest.buildRequest(accessToken, clientId, serviceId, serviceEntity);
            authTokenRequest.execute();
            data = authTokenRequest.getResponseBody();
        } catch (Exception e) {
            // Every failure is mapped here, unchecked ones included. Types with no mapping end in
            // NpamInternalException.
            throw toNpamException(e);
        }

        // Base64.DEFAULT inserts newline characters into long output, so the returned string can
        // span several lines.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /* Maps library exceptions to Npam exceptions. */
    private static NpamAuthGatewayException toNpamException(Exception exp) {
        NpamAuthGatewayException npamExp;
        // An exception that is already an Npam one is passed on unchanged.
        if (exp instanceof NpamAuthGatewayException) {
            npamExp = (NpamAuthGatewayException) exp;
        } else if (exp instanceof IOException) {
            npamExp = new NpamAuthGatewayNetworkException(exp);
        } else if (exp instanceof AuthGatewayException) {
            // On this path the cause is the IOException that sendRequest wrapped.
            Throwable cause = exp.getCause();
            npamExp = new NpamAuthGatewayNetworkException(cause);
        } else if (exp instanceof HttpResponseException) {
            HttpResponseException exception = (HttpResponseException) exp;
            npamExp = new NpamAuthGatewayProtocolException(exception.getCode(), 1);
        } else if (exp instanceof GatewayServerException) {
            GatewayServerException exception = (GatewayServerException) exp;
            // This keeps only the low 8 bits. -1 (0xffffffff, unknown) becomes 255, -2 (no status
            // header) becomes 254, and 0x4f stays 0x4f.
            final int USHORT_MASK = 0xFF;
            ReasonCode reason = exception.getReason();
            npamExp = new NpamAuthGatewayServerException(
                    exception.getCode() & USHORT_MASK, reason.getDescription());
        } else {
            // This is thrown rather than returned, so the caller's own throw never runs for these
            // types.
            throw new NpamInternalException(255, exp);
        }

        return npamExp;
    }
}
