/*
 * Connects the app to the account sign-in service through the CompanionUtilOAuthClient singleton
 * and forwards selected single sign-on events to a callback. initialize registers the listener
 * with the singleton and terminate tears it down, so the two are meant to be called as a pair. Of
 * the five EventType values, only ACCOUNT_SIGNED_OUT and INSTANCE_INVALIDATED are ever sent from
 * here.
 */
package com.ralverio.companionutil.web;

import android.content.Context;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.OnExternalSsoEventListener;

public class CompanionUtilNpAccountManager {
	private static final String TAG = CompanionUtilNpAccountManager.class.getSimpleName();

	public enum EventType {
		INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT, ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_REMOVED
	}

	private Context mContext;
	private ICompanionUtilNpAccountManagerCallback mCallback;

	public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void initialize() {
		CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null);
		registerAccountChangeReceiver();
	}

	public void terminate() {
		CompanionUtilOAuthClient.INSTANCE.terminate();
		unregisterAccountChangeReceiver();
	}

	private void updateInstace() {
		CompanionUtilOAuthClient.INSTANCE.updateInstace();
	}

	private void registerAccountChangeReceiver() {
	}

	private void unregisterAccountChangeReceiver() {
	}

	/**
	 * Events arrive from the sign-in library; any type other than the two handled is dropped
	 * without notifying the callback.
	 */
	OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
		@Override
		public void onExternalSsoEvent(NpAccountManager.SsoEventType type, Bundle data) {
			CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);
			switch (type) {
			case ACCOUNT_SIGNED_OUT:
				CompanionUtilNpAccountManager.this.notifyEvent(EventType.ACCOUNT_SIGNED_OUT, data);
				break;
			case INSTANCE_INVALIDATED:
				// The singleton's instance is refreshed first, so the refresh has already been
				// requested when the callback runs.
				CompanionUtilNpAccountManager.this.updateInstace();
				CompanionUtilNpAccountManager.this.notifyEvent(EventType.INSTANCE_INVALIDATED, data);
				break;
			default:
				break;
			}
		}
	};

	private void notifyEvent(final EventType eventType, final Bundle data) {
		// mCallback comes from the constructor and is not null-checked.
		mCallback.handleEvent(eventType, data);
	}
}
