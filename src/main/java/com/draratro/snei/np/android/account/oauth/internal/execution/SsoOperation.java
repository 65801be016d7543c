/*
 * Declares the four steps that StateController runs in order against a DelegateStateMachine: check
 * the state, do the work, then turn the outcome into a value on success or on failure.
 */
package com.draratro.snei.np.android.account.oauth.internal.execution;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.draratro.snei.np.android.account.oauth.state.DelegateStateMachine;

import java.io.IOException;

/**
 * An operation run by the StateController: checkState, doOperation, then onSuccess or onFailure.
 */
public abstract class SsoOperation<V> {

    /**
     * Throwing here skips doOperation and goes straight to onFailure.
     */
    protected abstract void checkState(DelegateStateMachine state) throws IllegalStateException;

    protected abstract V doOperation(DelegateStateMachine state)
        throws OperationCanceledException, IOException, AuthenticatorException;

    /**
     * Receives doOperation's value and returns the value that the SsoResult carries.
     */
    protected abstract V onSuccess(DelegateStateMachine state, V result);

    /**
     * May return a value to recover, or throw to make the exception the SsoResult's outcome.
     */
    protected abstract V onFailure(DelegateStateMachine state, Exception e) throws Exception;
}
