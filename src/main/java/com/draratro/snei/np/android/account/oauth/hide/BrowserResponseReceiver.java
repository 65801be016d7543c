/*
 * Receives the browser result on the handler passed in, stores the code and data, and wakes every
 * thread waiting on the shared lock. The getters are meant to be read after such a wait.
 */
package com.draratro.snei.np.android.account.oauth.hide;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Takes the browser's answer on the given handler and wakes whoever waits on the lock.
 */
public class BrowserResponseReceiver extends ResultReceiver {

    private final Object lock;
    private int resultCode;
    private Bundle resultData;

    public BrowserResponseReceiver(final Handler mainHandler, final Object lock) {
        super(mainHandler);
        this.lock = lock;
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        // Writing both fields and notifying under the same lock that waiters hold lets a woken
        // thread see the stored answer.
        synchronized (this.lock) {
            this.resultCode = resultCode;
            this.resultData = resultData;
            this.lock.notifyAll();
        }
    }

    /**
     * Before any answer arrives this is 0, and getResultData is null.
     */
    public int getResultCode() {
        return this.resultCode;
    }

    public Bundle getResultData() {
        return this.resultData;
    }
}
