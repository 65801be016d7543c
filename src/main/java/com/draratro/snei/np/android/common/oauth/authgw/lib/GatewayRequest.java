/*
 * Gives subclasses one Apache HttpClient and one HttpPost, which sendRequest executes to return
 * the response body. A subclass must call initHttpClient and createPost before sendRequest,
 * because sendRequest uses both fields directly. A response passes only if the HTTP status is 200
 * and the subclass's status header starts with "OK". Otherwise it becomes an HttpResponseException
 * or a GatewayServerException, and I/O failures are wrapped in AuthGatewayException.
 */
package com.draratro.snei.np.android.common.oauth.authgw.lib;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * This class provides basic HTTP request function.<br>
 *
 */
public abstract class GatewayRequest {
    /** Header name of User-Agent. */
    protected final String userAgentHeader = "User-Agent";
    /**
     * Success test for the status header: any value beginning with "OK" passes, whatever follows
     * it.
     */
    private final String okStatus = "OK";
    private final String reasonKey = "reason";
    /**
     * The greedy ".*" removes everything up to and including the last "reason=", leaving only the
     * code text for hex parsing.
     */
    private final String reasonPattern = "^.*reason=";

    /**
     * "NP-GWAPI".
     */
    protected String apiName = "NP-GWAPI";

    /** Client object */
    private HttpClient httpClient = null;

    /** Post object */
    protected HttpPost request = null;

    /**
     * Header name of Content-Type.
     */
    protected final String contentTypeHeader = "Content-Type";
    /**
     * form type of Content-Type value.
     */
    protected final String formContentType = "application/x-www-form-urlencoded";

    /** For the debug Log */
    private Log logger = null;

    /**
     * Default constructor
     */
    public GatewayRequest() {
        // 何も行わない。
    }

    /**
     * Init HttpClient
     * @param params parameter
     */
    protected void initHttpClient(HttpParams params) {

        // With null params the client is built with its own default settings, so no timeouts from
        // the caller apply.
        if (params != null) {

            httpClient = new DefaultHttpClient(params);

        } else {
            httpClient = new DefaultHttpClient();
        }
    }

    /**
     * Create post object.
     * @param url post url.
     */
    protected void createPost(String url) {

        request = new HttpPost(url);
    }

    /**
     * Send a REQUEST.
     * @param useConnectionManager whether the connection manager is shut down afterwards.
     * @throws GatewayServerException Server Error
     * @throws HttpResponseException HTTP Error
     * @throws AuthGatewayException Other Error
     * @return retrieved data.
     */
    protected byte[] sendRequest(boolean useConnectionManager) throws GatewayServerException, HttpResponseException, AuthGatewayException {

        HttpEntity entity;
        HttpResponse httpResponse;
        byte[] entityBytes;
        StatusLine statusLine;
        Header statusHeader;
        try {
            logDebug("Access target host:" + request.getURI());
            httpResponse = httpClient.execute(request);

            statusLine = httpResponse.getStatusLine();

            // Any status other than 200 fails here, before the headers are logged or the gateway
            // status header is read.
            if (statusLine.getStatusCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException("HTTPSTATUS", statusLine.getStatusCode());
            }

            Header[] reqHeaders = request.getAllHeaders();

            for (Header lHeader : reqHeaders) {
                logDebug("Request Header " + lHeader.getName() + ":" + lHeader.getValue());
            }

            Header[] headers = httpResponse.getAllHeaders();

            for (Header lHeader : headers) {
                logDebug("Response Header " + lHeader.getName() + ":" + lHeader.getValue());
            }

            // If the header appears more than once, only the last occurrence is checked.
            statusHeader = httpResponse.getLastHeader(this.getStatusHeaderName());

            if (statusHeader == null) {
                throw new GatewayServerException(ReasonCode.REASON_CODE_ILLEGALHEADER.getValue());
            } else {
                String statusStr = statusHeader.getValue();

                // A header with a null value is treated like "OK" and the body is returned.
                if (statusStr != null && !statusStr.startsWith(okStatus)) {

                    // -1 stays when the value has no "reason" or cannot be parsed; as an int it
                    // equals 0xffffffff, which ReasonCode maps to REASON_CODE_UNKNOWN.
                    int reason = -1;

                    if (statusStr.contains(reasonKey)) {
                        try {
                            // Example: "NG reason=21" becomes "21", parsed base 16 as 0x21 (33),
                            // which maps to "Invalid user’s credentials.".
                            reason = Integer.parseInt(statusStr.replaceFirst(reasonPattern, ""), 16);
                        } catch (NumberFormatException e) {
                            logDebug("reason code parse error:" + statusStr + ":" + e.getMessage());
                        } catch (NullPointerException e) {
                            logDebug("reason code parse error:" + statusStr + ":" + e.getMessage());
                        }
                    }

                    throw new GatewayServerException(reason);
                }
            }

            entity = httpResponse.getEntity();
            entityBytes = EntityUtils.toByteArray(entity);

        } catch (IOException ioexp) {
            logDebug("I/O Exception." + ioexp.getMessage());
            // This also covers IOExceptions from reading the body in EntityUtils.toByteArray, not
            // just from the connection.
            throw new AuthGatewayException(ioexp);
        } finally {
            // Runs after success and after every exception. Once the manager is shut down, this
            // client cannot send again, so with true each request object is good for a single
            // send.
            if (useConnectionManager) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return entityBytes;
    }

    /**
     * Writes a debug message to the logger, if one is set.
     * @param message Log message.
     */
    private void logDebug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /**
     * @return status header name.
     */
    protected abstract String getStatusHeaderName();
}
