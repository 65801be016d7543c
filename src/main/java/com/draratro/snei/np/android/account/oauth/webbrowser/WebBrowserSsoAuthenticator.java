/*
 * Runs the account operations (sign-in, account creation, sign-out, token retrieval) through an
 * external browser flow and OAuth token calls. Each public method checks instance validity, builds
 * its request objects, and returns the future from addAuthTask for an anonymous
 * BrowserResponseTask. Each task checks the state machine in validate, does blocking network and
 * browser work in execute, and in onSuccess or onError moves the state machine and shapes the
 * result. Refresh tokens and the account id live in the shared store and base-class state, so
 * sign-in and account creation write what getAuthToken and getAuthTokenForApp later read. Browser
 * responses pass through extractAuthCode, and failures pass through buildErrorBundle.
 */
package com.draratro.snei.np.android.account.oauth.webbrowser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.error.NpamErrorCode;
import com.draratro.snei.np.android.account.error.NpamErrorCodeMapper;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.sso.BaseSsoAccountApi;
import com.draratro.snei.np.android.account.oauth.sso.SsoEventDispatcher;
import com.draratro.snei.np.android.account.oauth.state.DelegateStateMachine;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundleUtil;
import com.draratro.snei.np.android.common.PageUriBuilder;
import com.draratro.snei.np.android.common.oauth.authgw.AuthGatewayClient;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;
import com.draratro.snei.np.android.common.oauth.client.RequestParams;
import com.draratro.snei.np.android.common.oauth.client.TokenInfo;
import com.draratro.snei.np.android.common.oauth.protocol.AuthorizationResponse;
import com.draratro.snei.np.android.common.oauth.protocol.OAuthRequest;
import com.draratro.snei.np.android.common.oauth.protocol.OAuthResponseParser;
import com.draratro.snei.np.android.common.oauth.protocol.TokenResponse;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.common.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.common.oauth.exception.VersaException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

public class WebBrowserSsoAuthenticator extends BaseSsoAccountApi {

	public WebBrowserSsoAuthenticator(final Context context,
									  final SsoEventDispatcher eventQueue) {
		super(context, eventQueue);
	}

	@Override
	public boolean setAccountName(final String accountName) {
		return super.setAccountName(accountName);
	}

	@Override
	public String getAppId() {
		return super.getAppId();
	}

	/**
	 * Builds the AccountManager-style success bundle used by signIn, addAccount and getAuthToken.
	 * KEY_BOOLEAN_RESULT is always true here, which onSuccess relies on. The id token is added
	 * only when non-empty.
	 */
	private Bundle buildResultBundle(final TokenResponse result,
									 final TokenInfo user) {

		final Bundle outBundle = new Bundle();
		outBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		outBundle.putString(AccountManager.KEY_ACCOUNT_NAME, user.accountName);
		outBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
		outBundle.putString(AccountManager.KEY_AUTHTOKEN, result.accessToken);
		outBundle.putLong("SRQ", result.expiresIn);
		outBundle.putString("dfg", result.tokenType);
		if (!TextUtils.isEmpty(result.idToken)) {
			outBundle.putString("V4e", result.idToken);
		}
		outBundle.putString("pl1", user.userId);

		return outBundle;
	}

	/**
	 * Used only by getAuthTokenForApp. KEY_AUTHTOKEN holds the given token instead of the access
	 * token, and neither expiry nor token type is included.
	 */
	private Bundle buildResultBundleWithToken(final TokenResponse result,
											  final TokenInfo user, final String token) {

		final Bundle outBundle = new Bundle();
		outBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		outBundle.putString(AccountManager.KEY_ACCOUNT_NAME, user.accountName);
		outBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
		outBundle.putString(AccountManager.KEY_AUTHTOKEN, token);
		outBundle.putString("pl1", user.userId);
		if (!TextUtils.isEmpty(result.idToken)) {
			outBundle.putString("V4e", result.idToken);
		}

		return outBundle;
	}

	@Override
	public SsoType getSsoType() {
		return SsoType.WEB_BROWSER;
	}

	@Override
	public AccountManagerFuture<Bundle> signIn(boolean interactive,
											   final Activity activity, final String clientId, final String clientSecret,
											   final String redirectUri, final String scope, final String accountType,
											   final Bundle optionParams, AccountManagerCallback<Bundle> callback,
											   final Handler handler) throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException {

		// Runs before any task is built, so an invalid instance fails synchronously in the caller
		// rather than through the future.
		ensureValid();

		final String npAppId = getAppId();

		final OAuthRequest req = new OAuthRequest(clientId, clientSecret, scope,
				redirectUri);
		final RequestParams reqParam = new RequestParams();
		reqParam.setAccountType(accountType);
		reqParam.setAccountId(getAccountId());
		reqParam.setOptionParams(optionParams);

		// Built eagerly because both the browser launch in execute and the error intent in onError
		// use it. The state value is this authenticator's hashCode as a decimal string.
		final Uri authUri = OAuthClient
				.buildAuthorizeUri(npAppId, "code", req, reqParam,
						String.valueOf(hashCode()));

		BrowserResponseTask<Bundle> futureTask = new BrowserResponseTask<Bundle>(
				getContext(), callback, resolveHandler(handler)) {
			@Override
			protected void validate(DelegateStateMachine sm)
					throws IllegalStateException, NpamException {
				// There is no default branch, so every other state falls through to the argument
				// checks.
				switch (sm.getState()) {
					case Disposed:
					case Invalidated:
						throw new IllegalStateException(sm.getState().name());
				}
				if (!req.isValid()) {
					throw new IllegalArgumentException();
				}
				if (TextUtils.isEmpty(accountType)) {
					throw new IllegalArgumentException();
				}
			}

			@Override
			protected Bundle execute(DelegateStateMachine sm)
					throws OperationCanceledException, NpamException {
				TokenResponse result = null;
				// The refresh token is looked up for the user id last saved for this app, together
				// with client, redirect URI and account type.
				final String savedUserId = getStore().getUserId(npAppId);
				final String savedRefreshToken = getStore().getRefreshToken(npAppId,
						savedUserId, clientId, redirectUri, accountType);
				final String savedUid = getAccountId();
				// The browser runs when forced by interactive or when no refresh token is stored.
				// Otherwise a silent refresh is tried first.
				if (interactive || TextUtils.isEmpty(savedRefreshToken)) {
					if (activity != null) {
						String authCode = extractAuthCode(startBrowserAndWait(
								activity, authUri));
						result = OAuthClient.requestTokenByAuthCode(npAppId, req, reqParam, savedUid,
								authCode);
					} else {
						throw new NpamReasonCodeException(NpamErrorCode.UI_REQUIRED);
					}
				} else {
					try {
						result = OAuthClient.requestTokenByRefreshToken(npAppId, req, reqParam,
								savedUid, savedRefreshToken);
					} catch (VersaException ex) {
						// Errors whose mapped code needs user interaction are swallowed and leave
						// result null, which triggers the browser fallback below. Any other
						// VersaException propagates to onError.
						if (!isIgnorableError(ex)) {
							throw ex;
						}
					}
					// Fall back to the browser when the refresh token could not be used
					if (result == null) {
						if (activity != null) {
							String authCode = extractAuthCode(startBrowserAndWait(
									activity, authUri));
							result = OAuthClient.requestTokenByAuthCode(npAppId, req, reqParam, savedUid,
									authCode);
						} else {
							throw new NpamReasonCodeException(NpamErrorCode.UI_REQUIRED);
						}
					}
				}

				final TokenInfo user;
				try {
					// Token info supplies the user id and account name that the result bundle and
					// the store key need.
					user = OAuthClient.requestTokenInfo(npAppId, req,
							result.accessToken);
				} catch (NoSuchAlgorithmException ex) {
					throw new NpamReasonCodeException(-2146566143, ex);
				}

				// Store refresh token
				setAccountId(user.userId);
				// The token is saved under the user id returned by token info, not savedUserId.
				// Signing in as another user therefore stores it under the new id.
				getStore().putRefreshToken(
						npAppId,
						user.userId,
						clientId,
						redirectUri,
						accountType,
						result.refreshToken);

				return buildResultBundle(result, user);
			}

			@Override
			protected Bundle onSuccess(DelegateStateMachine sm, Bundle result) {
				// buildResultBundle always sets this flag, so every bundle returned from execute
				// moves the machine to SignedIn.
				boolean success = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
				if (success) {
					sm.transitionTo(DelegateStateId.SignedIn, null);
				}

				return result;
			}

			protected Bundle onError(DelegateStateMachine sm, Exception sourceEx)
					throws Exception {
				// Passing authUri lets an error that needs user interaction carry a VIEW intent
				// that reopens this same authorize page.
				return buildErrorBundle(sm, sourceEx, authUri);
			}
		};
		return addAuthTask(futureTask);
	}

	@Override
	public AccountManagerFuture<Bundle> addAccount(final Activity activity,
												   final String clientId, final String clientSecret,
												   final String redirectUri, final String scope,
												   final String accountType, Bundle optionParams,
												   AccountManagerCallback<Bundle> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException {

		// addAccount always goes through the browser, using the account-creation page instead of a
		// refresh attempt.
		ensureValid();

		final String npAppId = getAppId();

		final OAuthRequest req = new OAuthRequest(clientId, clientSecret, scope,
				redirectUri);
		final RequestParams reqParam = new RequestParams();
		reqParam.setAccountType(accountType);
		reqParam.setAccountId(getAccountId());
		reqParam.setOptionParams(optionParams);

		final Uri authUri = OAuthClient.buildAccountCreationUri(npAppId,
				"00000000-0000-0000-0000-000000000000",
				"code", req, reqParam,
				String.valueOf(hashCode()));

		BrowserResponseTask<Bundle> task = new BrowserResponseTask<Bundle>(
				getContext(), callback, resolveHandler(handler)) {

			@Override
			protected void validate(DelegateStateMachine sm)
					throws IllegalStateException, NpamException {
				switch (sm.getState()) {
					case Disposed:
					case Invalidated:
						throw new IllegalStateException(sm.getState().name());
				}

				// A missing activity is rejected here, before execute runs, with UI_REQUIRED. Bad
				// arguments are checked first and take precedence.
				if (!req.isValid() || TextUtils.isEmpty(accountType)) {
					throw new IllegalArgumentException();
				} else if (activity == null) {
					throw new NpamReasonCodeException(NpamErrorCode.UI_REQUIRED);
				}
			}

			@Override
			protected Bundle execute(DelegateStateMachine sm)
					throws OperationCanceledException, NpamException {
				// The saved account id is read before the browser flow and passed to the token
				// request. It is replaced afterwards by the id from token info.
				final String savedUid = getAccountId();
				final String authCode = extractAuthCode(startBrowserAndWait(
						activity, authUri));
				TokenResponse result = OAuthClient.requestTokenByAuthCode(npAppId, req,
						reqParam, savedUid, authCode);
				final TokenInfo user;
				try {
					user = OAuthClient.requestTokenInfo(npAppId, req,
							result.accessToken);
				} catch (NoSuchAlgorithmException ex) {
					throw new NpamReasonCodeException(-2146566143, ex);
				}

				// Store refresh token
				setAccountId(user.userId);
				getStore().putRefreshToken(
						npAppId,
						user.userId,
						clientId,
						redirectUri,
						accountType, result.refreshToken);

				return buildResultBundle(result, user);
			}

			@Override
			protected Bundle onSuccess(DelegateStateMachine sm, Bundle result) {
				if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
					sm.transitionTo(DelegateStateId.SignedIn, null);
				}

				return result;
			}

			protected Bundle onError(DelegateStateMachine sm, Exception sourceEx)
					throws Exception {
				return buildErrorBundle(sm, sourceEx, authUri);
			}
		};

		return addAuthTask(task);
	}

	/**
	 * Turns the browser result into an authorization code. The redirect URI string is parsed and
	 * must carry a 302-style status. Every failure surfaces as OperationCanceledException.
	 * Protocol and server errors keep their exception as the cause, and buildErrorBundle unwraps
	 * that cause so the underlying error code is reported. A null bundle or one matching mapped
	 * server code has no cause and reports a plain cancel.
	 */
	protected static String extractAuthCode(Bundle result)
			throws OperationCanceledException {

		try {
			if (result == null) {
				throw new OperationCanceledException();
			}

			String redirectUri = result.getString("MPc");
			AuthorizationResponse response = OAuthResponseParser.parse(Uri.parse(redirectUri));

			final int expectedCode = HttpURLConnection.HTTP_MOVED_TEMP;
			OAuthResponseParser.checkStatus(response, expectedCode);

			final String authCode;
			try {
				authCode = response.getCode();
				// An empty code and a parser failure both become the same protocol error, which
				// the outer catch then wraps as a cancellation.
				if (TextUtils.isEmpty(authCode)) {
					throw new VersaProtocolException(expectedCode, 2);
				}
			} catch (OAuthResponseParserException ex1) {
				throw new VersaProtocolException(expectedCode, 2,
						ex1);
			}

			return authCode;

		} catch (VersaProtocolException ex) {
			throw new OperationCanceledException(ex);
		} catch (VersaServerException ex) {
			// Only this one mapped server code is treated as a plain user cancel. Its cause is
			// dropped so no error details reach the caller.
			if (-2147282870 == NpamErrorCodeMapper.map(
					-2147287040,
					ex.getErrorCode())) {
				throw new OperationCanceledException();
			}
			throw new OperationCanceledException(ex);
		}
	}

	@Override
	public AccountManagerFuture<Boolean> removeAccount(final Activity activity,
													   final String clientId, final String scope,
													   AccountManagerCallback<Boolean> callback, Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException {

		ensureValid();

		final String npAppId = getAppId();
		// onSuccess clears the account id and store and moves to SignedOut whatever execute
		// returned. onError does the same except for argument errors. It returns false for
		// argument and Npam errors and rethrows anything else.
		BrowserResponseTask<Boolean> futureTask = new BrowserResponseTask<Boolean>(
				getContext(), callback, resolveHandler(handler)) {

			@Override
			protected void validate(DelegateStateMachine sm)
					throws IllegalStateException, NpamException {
				switch (sm.getState()) {
					case Disposed:
					case Invalidated:
						throw new IllegalStateException(sm.getState().name());
				}
				if (TextUtils.isEmpty(clientId)
						|| TextUtils.isEmpty(scope)) {
					throw new IllegalArgumentException();
				}
			}

			@Override
			protected Boolean execute(DelegateStateMachine sm)
					throws OperationCanceledException, NpamException {
				final boolean successful;
				final String accountId = getAccountName();
				// With no account name there is nothing to sign out of, so the result is false.
				// onSuccess still clears local state.
				if (!TextUtils.isEmpty(accountId)) {
					if (activity != null) {
						final OAuthRequest req = new OAuthRequest(clientId, null,
								scope, null);
						final RequestParams reqParam = new RequestParams();
						reqParam.setAccountId(getAccountId());
						final Uri authUri = OAuthClient.buildSignOutUri(npAppId,
								req, reqParam, String.valueOf(hashCode()));
						// The browser's result bundle is ignored and only completion matters. A
						// cancel or reason code from the flow still throws and reaches onError.
						startBrowserAndWait(activity, authUri);
						successful = true;
					} else {
						throw new NpamReasonCodeException(NpamErrorCode.UI_REQUIRED);
					}
				} else {
					successful = false;
				}

				return successful;
			}

			@Override
			protected Boolean onSuccess(DelegateStateMachine sm, Boolean result) {
				setAccountId(null);
				getStore().clear();
				sm.transitionTo(DelegateStateId.SignedOut, null);
				return result;
			}

			@Override
			protected Boolean onError(DelegateStateMachine sm,
									  Exception sourceEx) throws Exception {
				Boolean result = null;
				// Argument errors come from validate, so local sign-in state is left untouched.
				if (sourceEx instanceof IllegalArgumentException) {
					result = false;
				} else {
					setAccountId(null);
					getStore().clear();
					sm.transitionTo(DelegateStateId.SignedOut, null);
					if (sourceEx instanceof NpamException) {
						result = false;
					} else {
						throw sourceEx;
					}
				}

				return result;
			}
		};

		return addAuthTask(futureTask);
	}

	/**
	 * Works without UI. A stored refresh token is exchanged for a fresh access token, and the call
	 * fails with NO_REFRESH_TOKEN when none is stored.
	 */
	@Override
	public AccountManagerFuture<Bundle> getAuthToken(
													 final String clientId, final String clientSecret,
													 final String redirectUri, final String scope,
													 final String accountType, final Bundle optionParams,
													 AccountManagerCallback<Bundle> callback, final Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException {

		ensureValid();

		final String npAppId = getAppId();

		final OAuthRequest req = new OAuthRequest(clientId, clientSecret, scope,
				redirectUri);
		final RequestParams reqParam = new RequestParams();
		reqParam.setAccountType(accountType);
		reqParam.setAccountId(getAccountId());
		reqParam.setOptionParams(optionParams);

		final Uri authUri = OAuthClient
				.buildAuthorizeUri(npAppId, "code", req, reqParam,
						String.valueOf(hashCode()));

		BrowserResponseTask<Bundle> task = new BrowserResponseTask<Bundle>(
				getContext(), callback, resolveHandler(handler)) {

			@Override
			protected void validate(DelegateStateMachine sm)
					throws IllegalStateException, NpamException {
				switch (sm.getState()) {
					case Disposed:
					case Invalidated:
					// SignedOut is rejected here as well, unlike signIn, because a signed-out
					// account has no refresh token to use.
					case SignedOut:
						throw new IllegalStateException(sm.getState().name());
				}

				if (!req.isValid() || TextUtils.isEmpty(accountType)) {
					throw new IllegalArgumentException();
				}
			}

			@Override
			protected Bundle execute(DelegateStateMachine sm)
					throws OperationCanceledException, NpamException {
				// The store key uses getAccountName() as the user part, where signIn reads with
				// the saved user id.
				final String savedRefreshToken = getStore().getRefreshToken(npAppId,
						getAccountName(), clientId, redirectUri, accountType);
				final String savedUid = getAccountId();
				if (TextUtils.isEmpty(savedRefreshToken)) {
					throw new NpamReasonCodeException(NpamErrorCode.NO_REFRESH_TOKEN);
				}
				TokenResponse result = OAuthClient.requestTokenByRefreshToken(npAppId, req, reqParam,
						savedUid, savedRefreshToken);
				final TokenInfo user;
				try {
					user = OAuthClient.requestTokenInfo(npAppId, req,
							result.accessToken);
				} catch (NoSuchAlgorithmException ex) {
					throw new NpamReasonCodeException(-2146566143, ex);
				}

				return buildResultBundle(result, user);
			}

			@Override
			protected Bundle onSuccess(DelegateStateMachine sm, Bundle result) {
				return result;
			}

			protected Bundle onError(DelegateStateMachine sm, Exception sourceEx)
					throws Exception {
				// authUri is used only here, so a user-interaction error can offer the browser
				// authorize page as its intent.
				return buildErrorBundle(sm, sourceEx, authUri);
			}
		};

		return addAuthTask(task);
	}

	@Override
	public AccountManagerFuture<Bundle> getAuthTokenForApp(
														   final String clientId, final String clientSecret,
														   final String redirectUri, final String scope,
														   final String accountType, final Bundle optionParams,
														   final String packageName, final String appSignature,
														   final String appId,
														   AccountManagerCallback<Bundle> callback, final Handler handler)
			throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException {
		// Same refresh path as getAuthToken, followed by a gateway call that trades the access
		// token for a token bound to the given package, signature and app id.
		ensureValid();

		final String npAppId = getAppId();

		final OAuthRequest req = new OAuthRequest(clientId, clientSecret, scope,
				redirectUri);
		final RequestParams reqParam = new RequestParams();
		reqParam.setAccountType(accountType);
		reqParam.setAccountId(getAccountId());
		reqParam.setOptionParams(optionParams);

		BrowserResponseTask<Bundle> task = new BrowserResponseTask<Bundle>(
				getContext(), callback, resolveHandler(handler)) {

			@Override
			protected void validate(DelegateStateMachine sm)
					throws IllegalStateException, NpamException {
				switch (sm.getState()) {
					case Disposed:
					case Invalidated:
					case SignedOut:
						throw new IllegalStateException(sm.getState().name());
				}
				if (!req.isValid() || TextUtils.isEmpty(accountType)) {
					throw new IllegalArgumentException();
				}
			}

			@Override
			protected Bundle execute(DelegateStateMachine sm)
					throws OperationCanceledException, NpamException {
				final String savedRefreshToken = getStore()
						.getRefreshToken(npAppId, getAccountName(), clientId,
								redirectUri, accountType);
				if (TextUtils.isEmpty(savedRefreshToken)) {
					throw new NpamReasonCodeException(NpamErrorCode.NO_REFRESH_TOKEN);
				}

				TokenResponse result = OAuthClient.requestTokenByRefreshToken(npAppId, req, reqParam,
						getAccountId(), savedRefreshToken);

				final TokenInfo user;
				try {
					user = OAuthClient.requestTokenInfo(npAppId, req,
							result.accessToken);
				} catch (NoSuchAlgorithmException ex) {
					throw new NpamReasonCodeException(-2146566143, ex);
				}
				// The gateway result, not the access token, becomes KEY_AUTHTOKEN in the returned
				// bundle.
				String sonyAuthToken = AuthGatewayClient.requestAuthToken(npAppId,
						getAccountId(), result.accessToken, accountType,
						packageName, appSignature, appId);
				return buildResultBundleWithToken(result, user,
						sonyAuthToken);
			}

			@Override
			protected Bundle onSuccess(DelegateStateMachine sm, Bundle result) {
				return result;
			}

			protected Bundle onError(DelegateStateMachine sm, Exception sourceEx)
					throws Exception {
				// There is no authorize URI here, so an error needing user interaction gets a VIEW
				// intent with no data.
				return buildErrorBundle(sm, sourceEx, null);
			}
		};

		return addAuthTask(task);
	}

	/**
	 * Converts the exception to its error bundle and asks whether the mapped code needs user
	 * interaction. Any failure along the way leaves the answer false, so the error is rethrown by
	 * signIn.
	 */
	private static boolean isIgnorableError(VersaException ex) {
		boolean ignore = false;
		try {
			Bundle exBundle = ErrorBundleUtil.toBundle(ex);
			final int errorCode = exBundle.getInt("9qz");
			ignore = NpamErrorCode.fromCode(errorCode).requiresUserInteraction();
		} catch (Exception ex1) {
		}
		return ignore;
	}

	/**
	 * Turns a task failure into the error bundle given to the caller. A cancellation that wraps
	 * another exception (as extractAuthCode produces) reports the wrapped error. Codes that need
	 * user interaction also get KEY_INTENT pointing at uri.
	 */
	private static Bundle buildErrorBundle(DelegateStateMachine sm,
										   Exception ex, Uri uri) throws Exception {

		Bundle exBundle;
		if (ex instanceof OperationCanceledException
				&& ex.getCause() instanceof Exception) {
			exBundle = ErrorBundleUtil.toBundle((Exception) ex
					.getCause());
		} else {
			exBundle = ErrorBundleUtil.toBundle(ex);
		}

		final int errorCode = exBundle.getInt("9qz");
		NpamErrorCode error = NpamErrorCode.fromCode(errorCode);

		if (error.requiresUserInteraction()) {
			exBundle.putParcelable(AccountManager.KEY_INTENT,
					createViewIntent(uri));
		}

		return exBundle;
	}

	private static Intent createViewIntent(Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		return intent;
	}

	@Override
	public Intent createIntent(final int pageId, final Bundle param)
			throws PackageManager.NameNotFoundException, SecurityException,
			InvalidInstanceException, IllegalArgumentException {

		// Checked before the page id, so an invalid instance takes precedence over an invalid page
		// id.
		ensureValid();

		if (!PageUriBuilder.isValidPageId(pageId)) {
			throw new IllegalArgumentException("Invalid page id: " + pageId);
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// Parameters are encoded through PageUriBuilder and the page URI is tied to this
		// instance's app id.
		intent.setData(PageUriBuilder.buildPageUri(pageId,
				PageUriBuilder.encodeParams(param), getAppId()));
		return intent;
	}
}
