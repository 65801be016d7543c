/*
 * Blocks a worker thread while an activity started by intent handles a URI, then turns what comes
 * back into a Bundle or an exception. startBrowserAndWait and the BrowserResponseReceiver it
 * creates share one monitor. The caller waits on it and the receiver wakes it. Subclasses supply
 * the task logic that calls it.
 */
package com.draratro.snei.np.android.account.oauth.webbrowser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;
import com.draratro.snei.np.android.account.oauth.internal.future.NpamFutureTask;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;

public abstract class BrowserResponseTask<V> extends
		NpamFutureTask<V> {

	/**
	 * Monitor shared with each BrowserResponseReceiver. The calling thread parks on it until the
	 * activity flow reports back.
	 */
	private final Object lock = new Object();
	private final Context context;
	private final Handler mainHandler;

	public BrowserResponseTask(final Context context,
							   final AccountManagerCallback<V> callback, final Handler handler) {
		super(callback, handler);

		this.context = context;
		this.mainHandler = new Handler(context.getMainLooper());
	}

	public Bundle startBrowserAndWait(final Activity activity, final Uri uri)
			throws OperationCanceledException, NpamReasonCodeException {

		BrowserResponseReceiver receiver = new BrowserResponseReceiver(
				mainHandler, lock);
		try {
			// The activity is started while the lock is held, so the receiver cannot notify before
			// wait() releases the monitor, and a quick result is never missed.
			synchronized (lock) {
				String packageName = context.getPackageName();
				String action = packageName + ".NPAM_ACTION_BROWSER";

				Intent intent = new Intent(action);
				intent.putExtra("EGH", true);
				intent.putExtra("GnH", uri.toString());

				intent.putExtra("ZnJ", receiver);
				activity.startActivity(intent);
				// The receiver notifies the lock once the browser flow returns
				lock.wait();
			}
		} catch (InterruptedException ex) {
			// Interruption is reported as a cancellation.
			throw new OperationCanceledException();
		}

		// A cancelled result with reason code 0 or no code means a plain cancel. Any non-zero
		// code, for example 5, becomes NpamReasonCodeException(5).
		if (receiver.getResultCode() == Activity.RESULT_CANCELED) {
			int errorCode = receiver.getResultData().getInt("pD3", 0);
			if (errorCode == 0) {
				throw new OperationCanceledException();
			} else {
				throw new NpamReasonCodeException(errorCode);
			}
		}
		return receiver.getResultData();
	}
}
