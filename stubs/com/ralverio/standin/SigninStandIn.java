// Stand-in for the online account sign-in service (OAuth pages and tokens, the auth gateway, the account info and
// the web API's base URLs, and the web API itself), which is not rebuilt:
// a small HTTPS server on 127.0.0.1:443 that the real host names reach through the JVM hosts file and trust store that the build makes.
package com.ralverio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class SigninStandIn implements HttpHandler {

    /** the error code of a refused grant, the one that sends the app back to the browser */
    public static final int INVALID_GRANT = 4159;

    private static SigninStandIn instance;

    /** A user account. */
    public static class Account {
        public final String userId;
        public final String onlineId;
        public final String accountId;

        Account(String userId, String onlineId, String accountId) {
            this.userId = userId;
            this.onlineId = onlineId;
            this.accountId = accountId;
        }
    }

    /** What a code or token was issued for. */
    private static class Grant {
        final String clientId;
        final String redirectUri;
        final String scope;
        final Account account;

        Grant(String clientId, String redirectUri, String scope, Account account) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.account = account;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> clientRedirects = new HashMap<>();
    private Account account;
    private int accountsMade;
    private int baseUrlLookups;
    private int failStatus;
    private int failCode;
    private String failError;

    /** Starts the stand-in once for the process, holding the account "Player1". */
    public static synchronized SigninStandIn start() throws Exception {
        if (instance == null) {
            SigninStandIn standIn = new SigninStandIn();
            standIn.holdAccount("Player1");
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", standIn);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            instance = standIn;
        }
        return instance;
    }

    /** The person at the browser is now signed in to a new account with this online id. */
    public synchronized Account holdAccount(String onlineId) {
        accountsMade++;
        account = new Account(token(), onlineId, Long.toString(1000000000L + random.nextInt(1000000000)));
        return account;
    }

    public synchronized Account heldAccount() {
        return account;
    }

    /** The next request answers with this HTTP status and error instead (a redirect with the error, for a page). */
    public synchronized void failNext(int status, int errorCode, String error) {
        failStatus = status;
        failCode = errorCode;
        failError = error;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** How many base URLs were looked up. */
    public synchronized int baseUrlLookups() {
        return baseUrlLookups;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/slow")) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            answer(exchange);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
            int status = failStatus;
            failStatus = 0;
            if (path.equals("/2.0/oauth/authorize") || path.equals("/2.0/oauth/create_account")) {
                authorize(exchange, params, path.endsWith("create_account"), status);
            } else if (status != 0) {
                error(exchange, status, failError, failCode);
            } else if (path.equals("/2.0/oauth/token")) {
                token(exchange, params);
            } else if (path.equals("/2.0/oauth/tokeninfo")) {
                Grant grant = accessTokens.get(bearer(exchange));
                if (grant == null) {
                    error(exchange, 401, "invalid_token", 4161);
                } else {
                    send(exchange, 200, "{\"user_id\":" + quote(grant.account.userId) + ",\"online_id\":"
                        + quote(grant.account.onlineId) + ",\"scope\":" + quote(grant.scope) + ",\"expires_in\":3600}");
                }
            } else if (path.equals("/2.0/oauth/signout")) {
                revoke(account);
                String redirect = clientRedirects.get(params.get("client_id"));
                if (redirect == null) {
                    send(exchange, 200, "{}");
                } else {
                    redirect(exchange, redirect + "?state=" + encode(params.get("state")));
                }
            } else if (path.equals("/nav/auth_token")) {
                Grant grant = accessTokens.get(params.get("access_token"));
                if (grant == null) {
                    exchange.getResponseHeaders().add("X-NP-Status", "NG; reason=21");
                    sendBytes(exchange, 200, new byte[0]);
                } else {
                    exchange.getResponseHeaders().add("X-NP-Status", "OK");
                    sendBytes(exchange, 200, ("ticket:" + grant.account.userId + ":" + params.get("serviceid") + ":"
                        + params.get("serviceentity") + ":" + params.get("deviceid") + ":" + token()).getBytes("UTF-8"));
                }
            } else if (path.equals("/vl/api/v1/mobile/users/me/info")) {
                Grant grant = accessTokens.get(exchange.getRequestHeaders().getFirst("X-NP-ACCESS-TOKEN"));
                if (grant == null) {
                    send(exchange, 401, "{\"error\":{\"code\":\"4100\",\"message\":\"invalid token\"}}");
                } else {
                    send(exchange, 200, "{\"mAccountId\":" + quote(grant.account.accountId) + ",\"onlineId\":"
                        + quote(grant.account.onlineId) + ",\"region\":\"us\"}");
                }
            } else if (path.startsWith("/asm/v1/apps/me/baseUrls/") || path.startsWith("/webapi/")) {
                Grant grant = accessTokens.get(bearer(exchange));
                if (grant == null) {
                    send(exchange, 401, "{\"error\":{\"code\":\"4100\",\"message\":\"invalid token\"}}");
                } else if (path.startsWith("/webapi/")) {
                    send(exchange, 200, "{\"path\":" + quote(path) + ",\"onlineId\":" + quote(grant.account.onlineId) + "}");
                } else {
                    baseUrlLookups++;
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    send(exchange, 200, "{\"url\":" + quote("https://" + host + "/webapi/" + path.substring(25)) + "}");
                }
            } else {
                error(exchange, 404, "not_found", 0);
            }
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params, boolean newAccount, int failure) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (!"code".equals(params.get("response_type")) || params.get("client_id") == null || redirectUri == null) {
            error(exchange, 400, "invalid_request", 4100);
            return;
        }
        String state = "&state=" + encode(params.get("state"));
        if (failure != 0) {
            redirect(exchange, redirectUri + "?error=" + encode(failError) + "&error_code=" + failCode
                + "&error_description=" + encode("refused") + state);
            return;
        }
        if (newAccount) {
            holdAccount("NewPlayer" + accountsMade);
        }
        String code = token();
        codes.put(code, new Grant(params.get("client_id"), redirectUri, params.get("scope"), account));
        clientRedirects.put(params.get("client_id"), redirectUri);
        redirect(exchange, redirectUri + "?code=" + code + state);
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = clientId(exchange);
        Grant grant;
        String refreshToken;
        if ("authorization_code".equals(params.get("grant_type"))) {
            grant = codes.remove(params.get("code"));
            if (grant != null && !grant.redirectUri.equals(params.get("redirect_uri"))) {
                grant = null;
            }
            refreshToken = token();
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            refreshToken = params.get("refresh_token");
            grant = refreshTokens.get(refreshToken);
        } else {
            error(exchange, 400, "unsupported_grant_type", 4101);
            return;
        }
        // A token request without Basic client credentials gets a null clientId here, so it fails
        // the clientId check and is answered as invalid_grant with status 400. OAuth 2.0 reports
        // failed client authentication as invalid_client instead.
        if (grant == null || !grant.clientId.equals(clientId)) {
            error(exchange, 400, "invalid_grant", INVALID_GRANT);
            return;
        }
        String accessToken = token();
        // The refresh_token grant sends back the same refresh token it was given, and the earlier
        // access tokens of that grant stay valid alongside the new one.
        refreshTokens.put(refreshToken, grant);
        accessTokens.put(accessToken, grant);
        send(exchange, 200, "{\"access_token\":" + quote(accessToken) + ",\"token_type\":\"bearer\",\"expires_in\":3600,"
            + "\"refresh_token\":" + quote(refreshToken) + ",\"scope\":" + quote(grant.scope) + "}");
    }

    /** Signs the account out everywhere: its tokens stop working. */
    private void revoke(Account signedOut) {
        for (Map<String, Grant> tokens : new Map[] {refreshTokens, accessTokens}) {
            for (Iterator<Grant> it = tokens.values().iterator(); it.hasNext(); ) {
                if (it.next().account == signedOut) {
                    it.remove();
                }
            }
        }
    }

    private static String clientId(HttpExchange exchange) throws UnsupportedEncodingException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
        return credentials.substring(0, Math.max(0, credentials.indexOf(':')));
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return (auth != null && auth.startsWith("Bearer ")) ? auth.substring(7) : null;
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        sendBytes(exchange, 302, new byte[0]);
    }

    private static void error(HttpExchange exchange, int status, String error, int code) throws IOException {
        send(exchange, status, "{\"error\":" + quote(error) + ",\"error_code\":" + code + ",\"error_description\":"
            + quote("the stand-in refused the request") + "}");
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        sendBytes(exchange, status, json.getBytes("UTF-8"));
    }

    static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
