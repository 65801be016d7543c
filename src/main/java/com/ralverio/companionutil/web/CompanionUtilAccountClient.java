/*
 * Fetches the signed-in user's account details from a web API with an access token and turns the
 * JSON reply into a CompanionUtilAccount. getAccount builds a GET request to a URL whose * segment
 * is replaced by the npName given at construction and sends the token in a header.
 * AccountReponseHandler then maps the status code: 2xx parses the account, other codes from 100 to
 * 599 become a login exception, and anything else becomes an HttpResponseException. The request in
 * flight is kept so that abortExecute can cancel it from another thread.
 */
package com.ralverio.companionutil.web;

import android.net.http.AndroidHttpClient;

import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Client to get NP Account information.
 *
 */
public class CompanionUtilAccountClient {

	private static final String NP_DEFAULT = "";
	/**
	 * Keeps the default when the constructor receives null.
	 */
	private String mNpName = NP_DEFAULT;

	private static final String AUTH_URL_FORMAT = "https://" + "vl.api.*.km.playstation.net/" + "vl/api/v1/mobile/users/me/info";

	private HttpRequestBase mRequest;

	public CompanionUtilAccountClient(String npName) {
		if (npName != null) {
			mNpName = npName;
		}
	}

	public CompanionUtilAccount getAccount(String accessToken) throws ClientProtocolException, IOException {
		// The client is made for each call and closed in finally, so no connection state carries
		// over between calls.
		AndroidHttpClient client = AndroidHttpClient.newInstance("com.ralverio.companionutil.USER_AGENT");
		try {
			return getAccount(client, accessToken);
		} finally {
			client.close();
		}
	}

	public CompanionUtilAccount getAccount(HttpClient client, String accessToken) throws ClientProtocolException,
	IOException {
		HttpGet request = new HttpGet(getAuthUrl());
		Header[] headers = { new BasicHeader("X-NP-ACCESS-TOKEN", accessToken) };

		request.setHeaders(headers);
		try {
			// Held only while execute runs, so abortExecute has something to cancel; it is cleared
			// afterwards even when execute throws.
			mRequest = request;
			return client.execute(request, new AccountReponseHandler());
		} finally {
			mRequest = null;
		}
	}

	public void abortExecute() {
		if (mRequest != null) {
			mRequest.abort();
		}
	}

	public class AccountReponseHandler implements ResponseHandler<CompanionUtilAccount> {

		private final String TAG = AccountReponseHandler.class.getSimpleName();

		@Override
		public CompanionUtilAccount handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			if (response == null) {
				throw new NullPointerException("response is null");
			}

			final int statusCode = response.getStatusLine().getStatusCode();

			// The body is read before the status is inspected, so it is consumed for every outcome
			// and can be logged or parsed in each branch.
			String jsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
			String statusMsg = response.getStatusLine().toString();

			// Integer division rounds the code down to its class, e.g. 404 / 100 * 100 = 400;
			// codes outside 100–599 reach default.
			switch (statusCode / 100 * 100) {
			default:
				String errorInfo = statusMsg + ": " + jsonData;
				CompanionUtilLogUtil.w(TAG, "AccountReponseHandler error:" + errorInfo);
				throw new HttpResponseException(statusCode, "unexpected response: " + errorInfo);
			case 100:
			case 300:
			case 400:
			case 500:
				throw parseErrorFromResponse(statusCode, statusMsg, jsonData);
			case 200:
				CompanionUtilLogUtil.v(TAG, "got response successfully");
				// May return null when the body is not the expected JSON, so callers of getAccount
				// must handle a null account.
				return parseTokenFromResponse(jsonData);
			}
		}

		private CompanionUtilAccount parseTokenFromResponse(String jsonString) {
			JSONObject jsonAccount;
			CompanionUtilAccount account;
			try {
				jsonAccount = new JSONObject(jsonString);

				account = new CompanionUtilAccount();
				// accountId is always the default value rather than being read from the reply; the
				// identifier comes from the mAccountId key.
				account.accountId = NP_DEFAULT;
				account.mAccountId = jsonAccount.getString("mAccountId");
				account.onlineId = jsonAccount.getString("onlineId");
				account.region = jsonAccount.getString("region");
				account.jsonString = jsonString;
			} catch (JSONException e) {
				CompanionUtilLogUtil.w(TAG, "something went wrong while parsing json:" + e);
				account = null;
			}
			return account;
		}

		private CompanionUtilHttpResponseLoginException parseErrorFromResponse(int statusCode, String statusMsg, String jsonString) {
			String errorInfo = statusMsg + ": " + jsonString;
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject jsonChild = jsonObj.getJSONObject("error");
				// The error code arrives as a string under error.code and is converted to an int;
				// when the error object or the code is missing, the fallback exception carries
				// only the HTTP status and text.
				int code = Integer.parseInt(jsonChild.getString("code"));
				return new CompanionUtilHttpResponseLoginException(statusCode, code, "unexpected response: " + errorInfo);
			} catch (JSONException e) {
				CompanionUtilLogUtil.w(TAG, "JSONException:" + e);
				CompanionUtilLogUtil.w(TAG, "AccountReponseHandler error:" + errorInfo);
				return new CompanionUtilHttpResponseLoginException(statusCode, "unexpected response: " + errorInfo);
			}
		}
	}

	private String getAuthUrl() {
		// Pattern.quote is needed because * is a regex metacharacter in replaceAll; the template
		// holds a single *.
		return AUTH_URL_FORMAT.replaceAll(Pattern.quote("*"), mNpName);
	}
}
