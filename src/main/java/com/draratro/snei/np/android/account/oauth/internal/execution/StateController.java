/*
 * Runs SsoOperations one at a time against a single DelegateStateMachine and wraps each outcome in
 * an SsoResult instead of throwing. A busy flag, set from outside, makes every new operation fail
 * at once with an IllegalStateException.
 */
package com.draratro.snei.np.android.account.oauth.internal.execution;

import com.draratro.snei.np.android.account.oauth.state.DelegateStateMachine;

/**
 * Runs operations against the state of one instance, and refuses them once the instance is closed.
 */
public class StateController {

    private final DelegateStateMachine state;
    /**
     * volatile because setBusy may be called from a thread other than the one running execute, and
     * execute reads it without waiting for the lock's owner.
     */
    private volatile boolean busy;

    public StateController(final DelegateStateMachine state) {
        this.state = state;
    }

    public void setBusy(final boolean busy) {
        this.busy = busy;
    }

    /**
     * synchronized, so a second operation waits until the first one's steps and failure handling
     * are all done.
     */
    public synchronized <V> SsoResult<V> execute(final SsoOperation<V> operation) {
        if (this.busy) {
            // A busy refusal still comes back as a result, never as a thrown exception, and no
            // operation step runs.
            return new SsoResult<V>(null, new IllegalStateException("busy"));
        }
        try {
            operation.checkState(this.state);
            // doOperation's value is passed straight to onSuccess, and onSuccess's return becomes
            // the result value.
            return new SsoResult<V>(operation.onSuccess(this.state, operation.doOperation(this.state)), null);
        } catch (final Exception e) {
            try {
                // Any exception from checkState, doOperation or onSuccess reaches onFailure; what
                // it returns counts as a success with no exception.
                return new SsoResult<V>(operation.onFailure(this.state, e), null);
            } catch (final Exception failure) {
                // Only an exception thrown by onFailure itself ends up in the result's exception.
                return new SsoResult<V>(null, failure);
            }
        }
    }
}
