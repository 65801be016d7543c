/*
 * Turns the Bundle that an AccountManagerFuture returns into plain fields that callers can query
 * after sign-in. parse is called first; it blocks on the future and copies the AccountManager
 * error and result keys, the service error keys and, on success only, the token keys into fields.
 * The getters and predicates (isFailed, isCanceled, isServiceGone, isMaintenance) only read those
 * fields afterwards, so calling them before parse yields the initial defaults.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

public class CompanionUtilNpAccountManagerResult {

	// AccountManager
	private static final String KEY_REASON_CODE = "9qz";

	// HttpClient
	private static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
	private static final String KEY_VERSA_ERROR_CODE = "Lqz";
	private static final String KEY_VERSA_ERROR = "RhP";
	private static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";

	// AccessToken
	private static final String KEY_EXPIRATION_DATE = "SRQ";
	private static final String KEY_ACCOUNT_DIGEST = "pl1";

	/**
	 * Matched against the parsed reason code in isCanceled; VERSA_ERROR_CODE_CANCELED below is
	 * matched against the parsed service error code the same way.
	 */
	private static final int REASON_CODE_USER_CANCELED = -2146500607;
	private static final int VERSA_ERROR_CODE_CANCELED = 4170;
	private static final String TAG = CompanionUtilNpAccountManagerResult.class.getSimpleName();

	/**
	 * These initial values stay in place for any key the Bundle lacks, and for every field when
	 * parse ends early on cancellation.
	 */
	private int mErrorCode = 0;
	private String mErrorMessage = "";
	private boolean mBooleanResult = false;
	private boolean mHasIntent = false;

	private int mReasonCode = 0;

	private int mVersaErrorHttpStatusCode = 0;
	private int mVersaErrorCode = 0;
	private String mVersaError = "";
	private String mVersaErrorDescription = "";

	/**
	 * Only parse sets this, for a cancelled future or an OperationCanceledException; isCanceled
	 * also reports cancellation from the three error codes.
	 */
	private boolean mIsCanceled = false;

	private String mAccessToken = "";
	/**
	 * Holds the seconds left until expiry as a decimal string produced by getExpiresIn, not a
	 * formatted date.
	 */
	private String mExpirationDate = "";
	private String mDigest = "";

	/**
	 * Blocks in getResult until the account operation finishes, so call it off the main thread. A
	 * null future or null Bundle raises IOException, and AuthenticatorException or IOException
	 * from getResult propagates to the caller.
	 */
	public void parse(AccountManagerFuture<Bundle> future) throws AuthenticatorException, IOException {
		Bundle bundle = null;

		if (future == null) {
			throw new IOException("future is null");
		}

		// A cancelled future is never read, so every field other than mIsCanceled keeps its
		// default.
		if (future.isCancelled()) {
			mIsCanceled = true;
		} else {
			try {

				bundle = future.getResult();

			} catch (OperationCanceledException e) {
				mIsCanceled = true;
				return;
			}

			if (bundle == null) {
				throw new IOException("bundle is null");
			}

			CompanionUtilLogUtil.d(TAG, "input: " + bundle.toString());

			if (bundle.containsKey(AccountManager.KEY_INTENT)) {
				mHasIntent = true;
			}

			// Each read passes a default, so a missing key becomes false, 0 or "" and no field is
			// left null by these lines.
			mBooleanResult = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			mErrorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE, 0);
			mErrorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE, "");
			mReasonCode = bundle.getInt(KEY_REASON_CODE, 0);
			mVersaErrorHttpStatusCode = bundle.getInt(KEY_VERSA_ERROR_HTTP_STATUS_CODE, 0);
			mVersaErrorCode = bundle.getInt(KEY_VERSA_ERROR_CODE, 0);
			mVersaError = bundle.getString(KEY_VERSA_ERROR, "");
			mVersaErrorDescription = bundle.getString(KEY_VERSA_ERROR_DESCRIPTION, "");

			// token data is only present on success
			if (mBooleanResult) {

				// Read only when the boolean result is true; on failure the three token fields
				// stay "".
				mAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				mExpirationDate = getExpiresIn(bundle.getLong(KEY_EXPIRATION_DATE));
				mDigest = bundle.getString(KEY_ACCOUNT_DIGEST, "");

			}


			CompanionUtilLogUtil.d(TAG, "output:" + toString());
		}
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public boolean getBooleanResult() {
		return mBooleanResult;
	}

	public boolean getHasIntent() {
		return mHasIntent;
	}

	public int getReasonCode() {
		return mReasonCode;
	}

	public int getVersaErrorCode() {
		return mVersaErrorCode;
	}

	public int getVersaErrorHttpStatusCode() {
		return mVersaErrorHttpStatusCode;
	}

	public String getVersaError() {
		return mVersaError;
	}

	public String getVersaErrorDescription() {
		return mVersaErrorDescription;
	}

	// is Failed
	public boolean isFailed() {
		boolean ret = false;

		if (!mBooleanResult && !this.isCanceled()) {
			ret = true;
		}

		return ret;
	}

	// is canceled
	public boolean isCanceled() {
		boolean ret = mIsCanceled;

		if (mReasonCode == REASON_CODE_USER_CANCELED
				|| mErrorCode == AccountManager.ERROR_CODE_CANCELED
				|| mVersaErrorCode == VERSA_ERROR_CODE_CANCELED) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Compares only the service HTTP status; 410 gives true here, and 503 gives true in
	 * isMaintenance instead.
	 */
	public boolean isServiceGone() {
		boolean ret = false;

		if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_GONE) {
			ret = true;
		}

		return ret;
	}

	public boolean isMaintenance() {
		boolean ret = false;

		if (mVersaErrorHttpStatusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
			ret = true;
		}

		return ret;
	}

	// access token
	public String getAccessToken() {
		return mAccessToken;
	}

	// expiresInSec
	public String getExpirationDate() {
		return mExpirationDate;
	}

	// digest
	public String getDigest() {
		return mDigest;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("mErrorCode[" + mErrorCode + "],");
		sb.append("mErrorMessage[" + mErrorMessage + "],");
		sb.append("mBooleanResult[" + mBooleanResult + "],");
		sb.append("mHasIntent[" + mHasIntent + "],");
		sb.append("mReasonCode[" + mReasonCode + "],");
		sb.append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],");
		sb.append("mVersaErrorCode[" + mVersaErrorCode + "],");
		sb.append("mVersaError[" + mVersaError + "],");
		sb.append("mVersaErrorDescription[" + mVersaErrorDescription + "]");
		sb.append("mIsCanceled[" + mIsCanceled + "]");
		sb.append("mAccessToken[" + mAccessToken + "]");
		sb.append("mExpirationDate[" + mExpirationDate + "]");
		sb.append("mDigest[" + mDigest + "]");

		return sb.toString();
	}

	/**
	 * Treats expiresIn as an epoch time in milliseconds. For example, a value 120000 ms after the
	 * current time gives (120000)/1000 = "120". When the key is absent, getLong returns 0, the
	 * difference is negative and the default 3599 is returned.
	 */
	private String getExpiresIn(long expiresIn) {

		long currentTimeAsMs = new Date().getTime();

		long defaultExpiresInSec = 3599;

		long expiresInSec = defaultExpiresInSec;

		if ((expiresIn - currentTimeAsMs) >= 0) {

			expiresInSec = (expiresIn - currentTimeAsMs) / 1000;

		}

		return Long.toString(expiresInSec);
	}
}
