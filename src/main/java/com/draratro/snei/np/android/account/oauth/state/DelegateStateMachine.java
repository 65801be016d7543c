/*
 * Keeps the current DelegateStateId of one api instance and reports two kinds of move to the
 * listener through the SsoEventDispatcher. Reads and the state swap are synchronized; events are
 * sent after the lock is released.
 */
package com.draratro.snei.np.android.account.oauth.state;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.sso.SsoEventDispatcher;

/**
 * Holds the state of an account api instance and tells the listener when the account is signed out
 * or the instance is invalidated.
 */
public class DelegateStateMachine {

    private final SsoEventDispatcher dispatcher;
    private DelegateStateId state;

    public DelegateStateMachine(final DelegateStateId initial, final SsoEventDispatcher dispatcher) {
        this.state = initial;
        this.dispatcher = dispatcher;
    }

    public synchronized DelegateStateId getState() {
        return this.state;
    }

    /**
     * Any move is accepted; only the previous and next states decide whether an event goes out.
     */
    public void transitionTo(final DelegateStateId next, final Bundle extras) {
        final DelegateStateId previous;
        // Swapping under the lock gives each caller the exact previous state even when moves race.
        synchronized (this) {
            previous = this.state;
            this.state = next;
        }
        // The dispatch sits outside the lock so a listener calling back into this object cannot
        // block on it. Only SignedIn to SignedOut counts as a sign-out; SignedOut to SignedOut
        // sends nothing.
        if (previous == DelegateStateId.SignedIn && next == DelegateStateId.SignedOut) {
            this.dispatcher.dispatchEvent(NpAccountManager.SsoEventType.ACCOUNT_SIGNED_OUT, extras);
        } else if (previous != next && next == DelegateStateId.Invalidated) {
            this.dispatcher.dispatchEvent(NpAccountManager.SsoEventType.INSTANCE_INVALIDATED, extras);
        }
    }
}
