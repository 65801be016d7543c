/*
 * Runs sign-in, sign-in as another account and sign-out through one shared NpAccountManager held
 * by a single enum instance, and keeps the last account digest in private SharedPreferences.
 * Callers must call initialize, which builds the manager, then setup, which derives the scope,
 * redirect URI and service entity and sets the environment, before any sign-in call. Each sign-in
 * first cancels the pending future, then stores the new one in mFuture so that cancel can stop it.
 * When the manager throws InvalidInstanceException, it is rebuilt from the saved initialize
 * arguments and the same call is repeated; terminate disposes of it.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.OnExternalSsoEventListener;
import com.draratro.snei.np.android.account.oauth.SsoType;

import java.io.IOException;
import java.util.LinkedHashMap;

public enum CompanionUtilOAuthClient
{

	INSTANCE;

	private static final String TAG = CompanionUtilOAuthClient.class.getSimpleName();
	/**
	 * Prefixed with the package name and a dot in setup to form the redirect URI.
	 */
	private static final String REDIRECT_SCHEME = "scecompcall://redirect";
	/**
	 * Maps a short service key to its service-entity URN; the static block fills in only the "psn"
	 * entry.
	 */
	private static final LinkedHashMap<String, String> SERVICE_ENTITIES = new LinkedHashMap<String, String>();

	private static final String PREFERENCES = CompanionUtilOAuthClient.class.getName();
	private static final String PROPERTY_DIGEST = "digest";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns false only when both the stored digest and now are non-empty and differ. For
	 * example, an empty stored digest after clearDigest gives true for any now, and "a" against
	 * "b" gives false.
	 */
	public static boolean isMatchDigest(Context context, String now) {

		SharedPreferences prefs = getPreferences(context);

		//read
		String last = prefs.getString(PROPERTY_DIGEST, "");

		boolean ret = true;

		if (now != null && !now.isEmpty() && last != null && !last.isEmpty()) {
			if (now.equals(last)) {
				ret = true;
			} else {
				ret = false;
			}
		}

		CompanionUtilLogUtil.d(TAG, "[ret]" + ret + "[last]" + last + "[now]" + now);
		return ret;
	}

	public static void clearDigest(Context context) {
		CompanionUtilOAuthClient.setDigest(context, "");
	}

	/**
	 * commit writes synchronously, so a following isMatchDigest reads the new value.
	 */
	public static void setDigest(Context context, String digest) {

		SharedPreferences prefs = getPreferences(context);

		//write
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PROPERTY_DIGEST, digest);

		edit.commit();
	}

	/**
	 * Keeps the initialize arguments so that updateInstace can build a fresh NpAccountManager with
	 * the same context, listener and handler.
	 */
	private class Initialize
	{
		public Context context;
		public OnExternalSsoEventListener listener;
		public Handler handler;

		public Initialize(Context context, OnExternalSsoEventListener listener, Handler handler) {
			this.context = context;
			this.listener = listener;
			this.handler = handler;
		}
	}

	private Initialize mInitialize;

	public void initialize(Context context, OnExternalSsoEventListener listener, Handler handler) {

		CompanionUtilLogUtil.i(TAG, "initialize");

		mInitialize = new Initialize(context, listener, handler);

		try {
			// On InsufficientApkCapabilityException the error is only logged and mNpAccountManager
			// is not assigned, so on a first call getNpAccountManager later throws
			// IllegalStateException.
			mNpAccountManager = NpAccountManager.get(context, REQUIRED_APK_CAPABILITY_VERSION, listener, handler);
		} catch (InsufficientApkCapabilityException e) {
			CompanionUtilLogUtil.e(TAG, "initialize:InsufficientApkCapabilityException");
		}
	}

	/**
	 * update instance
	 */
	public void updateInstace() {
		// Does nothing if initialize was never called; the sign-in and sign-out retries rely on
		// this to replace an invalid manager instance.
		CompanionUtilLogUtil.i(TAG, "updateInstace");
		if (mInitialize != null) {
			try {

				mNpAccountManager = NpAccountManager.get(mInitialize.context, REQUIRED_APK_CAPABILITY_VERSION, mInitialize.listener, mInitialize.handler);

			} catch (InsufficientApkCapabilityException e) {
				CompanionUtilLogUtil.e(TAG, "updateInstace:InsufficientApkCapabilityException");
			}
		}
	}

	/**
	 * Cancels a running future and always drops the reference, even for one that is already done.
	 */
	public void cancel() {
		if (mFuture != null) {
			try {

				if (!mFuture.isDone() && !mFuture.isCancelled()) {
					mFuture.cancel(true);
				}

			} finally {
				mFuture = null;
			}
		}
	}

	/**
	 * Drops the future without cancelling it; after this, any call through getNpAccountManager
	 * throws until initialize runs again.
	 */
	public void terminate() {
		if (mNpAccountManager != null) {
			mNpAccountManager.dispose();
			mFuture = null;
			mNpAccountManager = null;
		}
	}

	private static final int REQUIRED_APK_CAPABILITY_VERSION = 1;
	private Activity mActivity;
	private String mNpName;
	private String mScope;
	private String mServiceEntity;
	private String mRedirectUri;
	private NpAccountManager mNpAccountManager;
	/**
	 * Written only by the sign-in methods and cleared by cancel, terminate or a failed sign-in; it
	 * is the only handle cancel can stop.
	 */
	private AccountManagerFuture<Bundle> mFuture = null;
	private Bundle mExtraQueries;

	static {
		SERVICE_ENTITIES.put("psn", "urn:service-entity:psn");
	}

	/**
	 * getNpAccountManager throws IllegalStateException here when initialize has not produced a
	 * manager, before any field is changed. A null npName becomes "", which is what setEnv passes
	 * on.
	 */
	public void setup(final Activity activity, final String npName, final boolean isUsingSystemCompanionID) {
		// fails early when not initialized
		getNpAccountManager();

		mActivity = activity;
		if (npName != null) {
			mNpName = npName;
		} else {
			mNpName = "";
		}
		mRedirectUri = mActivity.getPackageName() + "." + REDIRECT_SCHEME;

		// The flag only chooses the base scope; addScope appends any scope stored in
		// CompanionUtilStoreInitialInfo.
		if (isUsingSystemCompanionID) {
			final String psnScope = "psn:sceapp";
			mScope = addScope(psnScope, ",");
		} else {
			final String psnScope = "psn:clientapp";
			mScope = addScope(psnScope, ",");
		}

		final String psnServiceEntity = "psn";
		mServiceEntity = SERVICE_ENTITIES.get(psnServiceEntity);

		setEnv();
		setExtraQueries();
	}

	public NpAccountManager getNpAccountManager() {
		if (mNpAccountManager == null) {
			throw new IllegalStateException("mNpAccountManager is null");
		}
		return mNpAccountManager;
	}

	/**
	 * Cancels the pending future first, then starts an interactive sign-in with the given
	 * activity. Errors go to exceptionCallback rather than being thrown, and the
	 * AccountManagerCallback receives the result.
	 */
	public void signin(final String clientId,
			final String clientSecret,
			final AccountManagerCallback<Bundle> callback,
			final CompanionUtilSigninExceptionCallback exceptionCallback) {
		boolean result = true;
		try {

			this.cancel();

			mFuture = this.getNpAccountManager().signIn(
					false,
					mActivity,
					clientId,
					clientSecret,
					mScope,
					mRedirectUri,
					mServiceEntity,
					mExtraQueries,
					callback,
					null);

			// A null future counts as failure, so the finally block clears mFuture, but
			// exceptionCallback is not called.
			if (mFuture != null) {
				result = true;
			} else {
				result = false;
			}

		} catch (PackageManager.NameNotFoundException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (SecurityException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (InvalidInstanceException e) {

			// the retry sets mFuture itself
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			// result stays true on this path, so the finally block does not clear the mFuture that
			// the nested call assigned.
			this.updateInstace();
			this.signin(clientId, clientSecret, callback, exceptionCallback);
		} catch (Exception e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} finally {
			if (!result) {
				mFuture = null;
			}
		}
	}

	/**
	 * Same flow as signin, but passes a null activity to signIn.
	 */
	public void signinWithNoDisplay(final String clientId,
			final String clientSecret,
			final AccountManagerCallback<Bundle> callback,
			final CompanionUtilSigninExceptionCallback exceptionCallback) {

		boolean result = true;
		try {

			this.cancel();

			mFuture = this.getNpAccountManager().signIn(
					false, // addToAccountManager
					null, // activity
					clientId, // clientId
					clientSecret, // clientSecret
					mScope, // scope
					mRedirectUri, // redirectUri
					mServiceEntity, // serviceEntity
					mExtraQueries, // extraQueries
					callback, // callback
					null);

			if (mFuture != null) {
				result = true;
			} else {
				result = false;
			}

		} catch (PackageManager.NameNotFoundException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (SecurityException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (InvalidInstanceException e) {

			// the retry sets mFuture itself
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			this.updateInstace();
			this.signinWithNoDisplay(clientId, clientSecret, callback, exceptionCallback);
		} catch (Exception e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} finally {
			if (!result) {
				mFuture = null;
			}
		}
	}

	/**
	 * Starts a sign-out, which only logs its outcome asynchronously and is not awaited, then
	 * requests sign-in as another account with the same scope, redirect URI and entity.
	 */
	public void signinWithAnotherUser(final String clientId,
			final String clientSecret,
			final AccountManagerCallback<Bundle> callback,
			final CompanionUtilSigninExceptionCallback exceptionCallback) {
		boolean result = true;
		try {

			this.cancel();

			this.signout(clientId);

			mFuture = this.getNpAccountManager().signInAsAnotherAccount(
					mActivity, // activity
					clientId, // clientId
					clientSecret, // clientSecret
					mScope, // scope
					mRedirectUri, // redirectUri
					mServiceEntity, // serviceEntity
					mExtraQueries, // extraQueries
					callback, // callback
					null);

			if (mFuture != null) {
				result = true;
			} else {
				result = false;
			}

		} catch (PackageManager.NameNotFoundException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (SecurityException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} catch (InvalidInstanceException e) {

			// the retry sets mFuture itself
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			this.updateInstace();
			this.signinWithAnotherUser(clientId, clientSecret, callback, exceptionCallback);
		} catch (Exception e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
			result = false;
		} finally {
			if (!result) {
				mFuture = null;
			}
		}

	}

	/**
	 * Failures are only logged and never reach the caller; InvalidInstanceException rebuilds the
	 * manager and repeats the sign-out.
	 */
	private void signout(final String clientId) {

		try {

			this.getNpAccountManager().signOut(
					null,// activity
					clientId, // clientId
					mRedirectUri, // redirectUri
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(final AccountManagerFuture<Boolean> future) {
							try {
								// Runs when the sign-out finishes; getResult here returns the
								// Boolean outcome, which is only logged.
								final boolean result = future.getResult();
								if (result) {
									CompanionUtilLogUtil.d(TAG, "SignOut result: Succeeded.");
								} else {
									CompanionUtilLogUtil.d(TAG, "SignOut result: Failed.");
								}
							} catch (OperationCanceledException e) {

								CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
							} catch (AuthenticatorException e) {

								CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
							} catch (IOException e) {

								CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
							}
						}
					},
					null);

		} catch (PackageManager.NameNotFoundException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
		} catch (SecurityException e) {

			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
		} catch (InvalidInstanceException e) {

			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			this.updateInstace();
			this.signout(clientId);
		} catch (Exception e) {


			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
		}
	}

	public SsoType getSsoType() {
		return this.getNpAccountManager().getSsoType();
	}

	public String getDuid(Context context) {

		return this.getNpAccountManager().getDuid();
	}

	/**
	 * Joins the base scope and the stored scope with the delimiter. For example, "psn:clientapp"
	 * with a stored scope "a,b" gives "psn:clientapp,a,b"; a null or empty stored scope leaves the
	 * base scope unchanged.
	 */
	private String addScope(String defaultScope, String delimiter) {
		String rtnScope = defaultScope;

		final CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
		String storeScope = store.getScope();

		if (storeScope != null && !storeScope.isEmpty()) {
			storeScope = storeScope.replaceAll(",", delimiter);

			rtnScope = rtnScope + delimiter + storeScope;
		}

		return rtnScope;
	}

	/**
	 * A false return from setEnv is only logged, and setup continues with the same manager.
	 */
	private void setEnv() {

		if (!this.getNpAccountManager().setEnv(mNpName)) {
			// Configured env is unavailable !!
			CompanionUtilLogUtil.e(TAG, "setEnv is failed:" + mNpName);
		}
	}

	/**
	 * extraQueries is therefore always null in the sign-in calls.
	 */
	private void setExtraQueries() {
		mExtraQueries = null;
	}
}
