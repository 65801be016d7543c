package com.draratro.snei.np.android.common.oauth.authgw.lib;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * One instance sends one POST, because execute shuts the connection manager down afterwards.
 */
public class AuthTokenRequest extends GatewayRequest {

    private final String paramAccessToken = "access_token";
    private final String paramDeviceId = "deviceid";
    private final String paramServiceId = "serviceid";
    private final String paramServiceEntity = "serviceentity";
    private final String paramType = "type";
    private final String paramFirst = "first";
    private final String paramMaxSize = "maxsize";
    private final String paramEntitlementId = "entitlementid";
    private final String paramConsumedCount = "consumedcount";

    private String version = null;
    private String userAgent = "NP Client Lib/4.0.0";
    private byte[] responseBody = null;
    private String language = null;

    public AuthTokenRequest(String environment, boolean trustAll, int timeoutMillis, int connectionTimeout, String language, String version) {
        BasicHttpParams params = new BasicHttpParams();
        // The first int sets the connection timeout and the second sets the socket read timeout.
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, connectionTimeout);

        // The client and the post must exist before buildRequest and execute, which both use them.
        initHttpClient(params);

        // environment is put into the host name as given, so "x" yields auth.x.ac.playstation.net.
        String authTokenReqUrl = "https://auth." + environment + ".ac.playstation.net/nav/auth_token";

        createPost(authTokenReqUrl);

        this.language = language;
        this.version = version;
    }

    /**
     * Constructor.
     * @param environment connection environment.
     * @param timeout connection timeout.
     * @param connectionTimeout socket read timeout.
     * @param language value of the Accept-Language header.
     * @param version the version of NP protocol.
     */
    public AuthTokenRequest(String environment, int timeout, int connectionTimeout, String language, String version) {
        this(environment, false, timeout, connectionTimeout, language, version);
    }

    /**
     * Creates the HTTP request.
     * @param accessToken access token
     * @param clientId client id.
     * @param serviceId service id.
     * @param serviceEntity service enetity id.
     * @throws UnsupportedEncodingException exception.
     * @throws AuthGatewayException if the version is null.
     */
    public void buildRequest(String accessToken, String clientId, String serviceId, String serviceEntity) throws UnsupportedEncodingException, AuthGatewayException {

        // The form fields are sent in this order, and "first" is always "true".
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair(paramAccessToken, accessToken));
        formParams.add(new BasicNameValuePair(paramDeviceId, clientId));
        formParams.add(new BasicNameValuePair(paramServiceId, serviceId));
        formParams.add(new BasicNameValuePair(paramServiceEntity, serviceEntity));
        formParams.add(new BasicNameValuePair(paramFirst, "true"));

        // The form is encoded as UTF-8. UrlEncodedFormEntity throws UnsupportedEncodingException
        // if the charset is not supported.
        request.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

        request.setHeader(contentTypeHeader, formContentType);
        // When language is null, no Accept-Language header is sent.
        if (language != null) {
            request.setHeader("Accept-Language", language);
        }

        // The entity and the earlier headers are already set on the request when this throws.
        if(version == null) {
            throw new AuthGatewayException("VERSION is null");
        }

        // setHeader replaces any existing value, so calling buildRequest again overwrites headers
        // instead of adding duplicates.
        request.setHeader(getVersionHeaderName(), version);
        request.setHeader(userAgentHeader, userAgent);
    }

    /**
     * Access to Auth Gateway.
     * @throws GatewayServerException Server Error
     * @throws HttpResponseException HTTP Error
     * @throws AuthGatewayException Other Error
     */
    public void execute() throws GatewayServerException, HttpResponseException, AuthGatewayException {
        // Send Request.
        responseBody = super.sendRequest(true);
    }

    @Override
    protected String getStatusHeaderName() {
        return "X-NP-Status";
    }

    protected String getVersionHeaderName() {
        return "X-NP-Version";
    }

    /**
     * Return response.
     * @return response data.
     */
    public byte[] getResponseBody() {
        // This is null until execute has completed successfully.
        return responseBody;
    }
}
