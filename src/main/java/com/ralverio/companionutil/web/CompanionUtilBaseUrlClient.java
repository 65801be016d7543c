/*
 * Asks a web API for the base URL of a named API group, authenticating with a bearer token.
 * getBaseUrl points a caller-supplied GET request at the template URL, with its * replaced by
 * npName and the group name appended. It adds the token header for the duration of the call and
 * hands the response to BaseUrlReponseHandler. That handler returns the url field on 2xx and
 * otherwise throws CompanionUtilWebApiException, carrying the error code, the message and, for
 * 429, the rate-limit header when it can read them.
 */
package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Client to get the base URL of an API group.
 *
 */
public class CompanionUtilBaseUrlClient {
	private static final String TAG = CompanionUtilBaseUrlClient.class.getSimpleName();

	private static final String NP_DEFAULT = "";
	private String mNpName = NP_DEFAULT;

	private static final String AUTH_URL_FORMAT = "https://" + "asm.*.community.playstation.net/" + "asm/v1/apps/me/baseUrls/";

	public CompanionUtilBaseUrlClient(String npName) {
		if (npName != null) {
			mNpName = npName;
		}
	}

	/**
	 * The request object belongs to the caller and is reused. Its URI is overwritten and the token
	 * header is removed in finally, so repeated calls do not stack Authorization headers. An
	 * unparseable URL yields null instead of an exception.
	 */
	public CompanionUtilBaseUrl getBaseUrl(HttpClient client, HttpGet request, String accessToken, String api_group)
			throws CompanionUtilWebApiException, ClientProtocolException, IOException {
		// api_group is appended directly to the path, so a group named news ends the path with
		// baseUrls/news.
		String url = getAuthUrl() + api_group;
		try {
			request.setURI(new URI(url));
		} catch (URISyntaxException e) {
			CompanionUtilLogUtil.e(TAG, "URISyntaxException error:" + e);
			return null;
		}
		Header tokenHeader = new BasicHeader("Authorization", "Bearer " + accessToken);

		try {
			request.addHeader(tokenHeader);
			return client.execute(request, new BaseUrlReponseHandler());
		} finally {
			request.removeHeader(tokenHeader);
		}
	}

	public class BaseUrlReponseHandler implements ResponseHandler<CompanionUtilBaseUrl> {

		@Override
		public CompanionUtilBaseUrl handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			if (response == null) {
				throw new NullPointerException("response is null");
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			final String statusMsg = response.getStatusLine().toString();
			// Rounds to the status class, e.g. 429 becomes 400; codes outside 100–599 take default
			// without reading the body.
			switch (statusCode / 100 * 100) {
			default:
				throw new CompanionUtilWebApiException(statusMsg, statusCode);
			case 100:
			case 300:
			case 400:
			case 500:
				throw parseErrorFromResponse(response);
			// Only this branch reads the body here; the error branches read it in
			// parseErrorFromResponse.
			case 200: {
				CompanionUtilLogUtil.v(TAG, "got response successfully");
				try {
					String jsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
					return parseTokenFromResponse(jsonData);
				} catch (JSONException e) {
					// A body without a url string is reported with the 200 status, so callers see
					// a single exception type.
					throw new CompanionUtilWebApiException(statusMsg, statusCode);
				}
			}
			}
		}

		private CompanionUtilBaseUrl parseTokenFromResponse(String jsonString) throws JSONException {
			JSONObject jsonObj = new JSONObject(jsonString);
			CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
			baseUrl.url = jsonObj.getString("url");
			return baseUrl;
		}

		private CompanionUtilWebApiException parseErrorFromResponse(HttpResponse response) {
			final int statusCode = response.getStatusLine().getStatusCode();
			final String statusMsg = response.getStatusLine().toString();
			// Read before the body, so the rate-limit value is kept even when the body cannot be
			// parsed.
			final String option = getHeader(response);
			try {
				String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject jsonChild = jsonObj.getJSONObject("error");
				int code = Integer.parseInt(jsonChild.getString("code"));
				String message = jsonChild.getString("message");
				return new CompanionUtilWebApiException(statusMsg, statusCode, code, message, option);
			} catch (JSONException e) {
				CompanionUtilLogUtil.w(TAG, "JSONException:" + e);
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, "IOException:" + e);
			}
			// Reached when the body cannot be read, is not JSON, or lacks error.code or
			// error.message; the exception then holds only the status and option.
			return new CompanionUtilWebApiException(statusMsg, statusCode, option);
		}

		private String getHeader(HttpResponse response) {
			String option;
			final int statusCode = response.getStatusLine().getStatusCode();
			// Only 429 yields an option; every other status gives null.
			switch (statusCode) {
			default:
				option = null;
				break;
			case 429:
				// 429 : Too many requests
				Header limitHeader = response.getFirstHeader("X-RateLimit-Next-Available");
				option = (limitHeader != null) ? limitHeader.getValue() : null;
				break;
			}
			return option;
		}
	}

	private String getAuthUrl() {
		return AUTH_URL_FORMAT.replaceAll(Pattern.quote("*"), mNpName);
	}
}
