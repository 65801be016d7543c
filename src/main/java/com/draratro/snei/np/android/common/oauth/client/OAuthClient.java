/*
 * Talks to the OAuth server of one process-wide environment whose name forms the host. The page
 * builders return browser addresses for authorize, create_account and signout; the token calls
 * POST a form to the token endpoint with Basic client credentials, and the token info call GETs
 * with a Bearer token. Both go through call, which returns the JSON body on HTTP 200 and otherwise
 * throws a Versa exception: server for a non-200 JSON body, protocol for a body that is not JSON,
 * network for an I/O failure. A change of environment through setEnv takes effect on the next
 * built address or request.
 */
package com.draratro.snei.np.android.common.oauth.client;

import android.net.Uri;
import android.util.Base64;

import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaNetworkException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.common.oauth.protocol.OAuthRequest;
import com.draratro.snei.np.android.common.oauth.protocol.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The OAuth server of the NP environment set with setEnv: the browser pages it shows, and the token
 * and token info calls, on https://auth.ENV.ac.playstation.net/2.0/oauth/.
 */
public class OAuthClient {

    /**
     * volatile so a setEnv on one thread is seen by requests built on others.
     */
    private static volatile String environment = "np";

    /**
     * @return false, and nothing changes, for a name that cannot be an environment
     */
    public static boolean setEnv(final String npEnv) {
        // Only lowercase letters, digits and hyphens, at least one, are accepted, so the name
        // cannot add dots, slashes or another host; "e1" passes, "E1" and "" fail.
        if (npEnv == null || !npEnv.matches("[a-z0-9-]+")) {
            return false;
        }
        environment = npEnv;
        return true;
    }

    public static String getEnv() {
        return environment;
    }

    private static String endpoint(final String path) {
        return "https://auth." + environment + ".ac.playstation.net/2.0/oauth/" + path;
    }

    private static Uri.Builder pageUri(final String path, final String appId, final String responseType,
                                       final OAuthRequest req, final RequestParams params, final String state) {
        // appendQueryParameter encodes each value, so the request fields can hold any characters.
        final Uri.Builder builder = Uri.parse(endpoint(path)).buildUpon()
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("response_type", responseType)
            .appendQueryParameter("client_id", req.clientId)
            .appendQueryParameter("redirect_uri", req.redirectUri)
            .appendQueryParameter("scope", req.scope)
            .appendQueryParameter("service_entity", params.accountType)
            .appendQueryParameter("state", state);
        if (params.optionParams != null) {
            // Extra options come after the fixed fields; a key equal to a fixed one adds a second
            // parameter rather than replacing it.
            for (final String key : params.optionParams.keySet()) {
                builder.appendQueryParameter(key, String.valueOf(params.optionParams.get(key)));
            }
        }
        return builder;
    }

    public static Uri buildAuthorizeUri(final String appId, final String responseType, final OAuthRequest req,
                                        final RequestParams params, final String state) {
        return pageUri("authorize", appId, responseType, req, params, state).build();
    }

    public static Uri buildAccountCreationUri(final String appId, final String duid, final String responseType,
                                              final OAuthRequest req, final RequestParams params, final String state) {
        // The same authorize fields plus the device id, sent to the create_account page.
        return pageUri("create_account", appId, responseType, req, params, state)
            .appendQueryParameter("duid", duid).build();
    }

    public static Uri buildSignOutUri(final String appId, final OAuthRequest req, final RequestParams params,
                                      final String state) {
        // Sign-out sends only app id, client id and state, with no redirect URI or scope.
        return Uri.parse(endpoint("signout")).buildUpon()
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("client_id", req.clientId)
            .appendQueryParameter("state", state).build();
    }

    public static TokenResponse requestTokenByAuthCode(final String appId, final OAuthRequest req,
                                                       final RequestParams params, final String savedUid,
                                                       final String code) throws VersaException {
        // The code and redirect URI are encoded into an application/x-www-form-urlencoded body.
        return requestToken(req, "grant_type=authorization_code&code=" + Uri.encode(code)
            + "&redirect_uri=" + Uri.encode(req.redirectUri));
    }

    public static TokenResponse requestTokenByRefreshToken(final String appId, final OAuthRequest req,
                                                           final RequestParams params, final String savedUid,
                                                           final String refreshToken) throws VersaException {
        // The refresh grant asks again for the request's scope.
        return requestToken(req, "grant_type=refresh_token&refresh_token=" + Uri.encode(refreshToken)
            + "&scope=" + Uri.encode(req.scope));
    }

    private static TokenResponse requestToken(final OAuthRequest req, final String form) throws VersaException {
        // A null secret is sent as empty, giving "client:" before Base64.
        final String credentials = req.clientId + ":" + (req.clientSecret == null ? "" : req.clientSecret);
        // NO_WRAP keeps the Base64 text on one line, as a header value must be.
        final JSONObject json = call("token", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), form);
        final TokenResponse response = new TokenResponse();
        // optString gives "" for a missing field, so an answer without a refresh token yields an
        // empty one, not null.
        response.accessToken = json.optString("access_token");
        response.refreshToken = json.optString("refresh_token");
        response.tokenType = json.optString("token_type");
        response.idToken = json.optString("id_token");
        // Stored as an absolute time in epoch milliseconds: expires_in 3600 gives now plus
        // 3,600,000, and a missing field gives now.
        response.expiresIn = System.currentTimeMillis() + json.optLong("expires_in") * 1000L;
        return response;
    }

    public static TokenInfo requestTokenInfo(final String appId, final OAuthRequest req, final String accessToken)
        throws NoSuchAlgorithmException, VersaException {
        final JSONObject json = call("tokeninfo", "Bearer " + accessToken, null);
        // The user id is not kept as sent; it is SHA-256 hashed over its bytes in the platform
        // default charset.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.optString("user_id").getBytes());
        final StringBuilder hex = new StringBuilder();
        for (final byte b : digest) {
            // Two lowercase hex digits per byte, so the id is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        final TokenInfo info = new TokenInfo();
        info.accountName = json.optString("online_id");
        info.userId = hex.toString();
        return info;
    }

    /** GET (form null) or POST to an endpoint; answers other than 200 become Versa exceptions. */
    private static JSONObject call(final String path, final String authorization, final String form) throws VersaException {
        try {
            // Opening, writing, reading and parsing all sit inside the outer try, so any
            // IOException among them becomes VersaNetworkException.
            final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint(path)).openConnection();
            try {
                connection.setRequestProperty("Authorization", authorization);
                // A null form means a GET; otherwise output is enabled, which makes
                // HttpURLConnection send a POST.
                if (form != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    final OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                final int status = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is read from the error
                // stream, which may be null; read then returns an empty string.
                final InputStream in = (status == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
                final String body = read(in);
                try {
                    // An empty or non-JSON body fails to parse and becomes a protocol exception
                    // with code 1 and the status.
                    final JSONObject json = new JSONObject(body);
                    if (status == HttpURLConnection.HTTP_OK) {
                        return json;
                    }
                    // A parsed non-200 body carries its error, error_code and error_description
                    // fields; missing ones become "" or 0.
                    throw new VersaServerException(status, json.optString("error"), json.optInt("error_code"),
                        json.optString("error_description"));
                } catch (final JSONException e) {
                    throw new VersaProtocolException(status, 1, e);
                }
            } finally {
                // The connection is dropped on every path, success or exception, after the body
                // has been read.
                connection.disconnect();
            }
        } catch (final IOException e) {
            throw new VersaNetworkException(e);
        }
    }

    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            final byte[] buffer = new byte[4096];
            // read returns -1 at the end, and never 0 for a non-empty buffer, so the loop stops
            // only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        // The bytes are decoded once as UTF-8 after all chunks are in, so a character split across
        // chunks still decodes whole.
        return out.toString("UTF-8");
    }
}
