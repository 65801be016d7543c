package com.draratro.snei.np.android.account.oauth.internal.execution;

/**
 * The value of an SsoOperation, or the exception it ended with.
 */
public class SsoResult<V> {

    private final V value;
    private final Exception exception;

    SsoResult(final V value, final Exception exception) {
        this.value = value;
        this.exception = exception;
    }

    public V getValue() {
        return this.value;
    }

    public Exception getException() {
        return this.exception;
    }
}
