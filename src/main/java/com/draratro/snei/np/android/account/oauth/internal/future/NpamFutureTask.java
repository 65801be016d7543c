/*
 * Runs an account task as validate, execute and onSuccess on one shared background thread, handing
 * any exception from those steps to onError, whose return value then becomes the result. The work
 * sits in a FutureTask, so start queues it and getResult waits on it, turning Java concurrency
 * exceptions into the AccountManager's exception types. When the task completes, fails or is
 * cancelled, the caller's callback is posted to the caller's handler. start must be called before
 * getResult can ever return, and the state machine it receives is the one every step sees.
 */
package com.draratro.snei.np.android.account.oauth.internal.future;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.state.DelegateStateMachine;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An account task: validate, execute, then onSuccess, or onError for a failure, run in order with
 * the other tasks on one background worker. What onError returns is the result. When the task is
 * done or cancelled, the callback runs on the handler.
 */
public abstract class NpamFutureTask<V> implements AccountManagerFuture<V> {

    /**
     * One thread for every task in the process, so tasks run one after another in the order they
     * were started; the daemon flag keeps it from holding the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "npam-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AccountManagerCallback<V> callback;
    private final Handler handler;
    /**
     * Not final because start sets it; queuing the task on the executor after the write makes the
     * value visible to the worker.
     */
    private DelegateStateMachine stateMachine;

    private final FutureTask<V> future = new FutureTask<V>(new Callable<V>() {
        @Override
        public V call() throws Exception {
            try {
                validate(stateMachine);
                // execute's value goes through onSuccess, and onSuccess's return is the future's
                // value.
                return onSuccess(stateMachine, execute(stateMachine));
            } catch (final Exception e) {
                // Any exception from the three steps goes to onError; if onError also throws, the
                // future fails with that exception and getResult maps it below.
                return onError(stateMachine, e);
            }
        }
    }) {
        @Override
        protected void done() {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(NpamFutureTask.this);
                    }
                });
            }
        }
    };

    public NpamFutureTask(final AccountManagerCallback<V> callback, final Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Queues this task on the worker, against the given state.
     */
    public void start(final DelegateStateMachine sm) {
        this.stateMachine = sm;
        // A FutureTask runs its work at most once, so a second start queues it again but does
        // nothing.
        WORKER.execute(this.future);
    }

    protected abstract void validate(DelegateStateMachine sm) throws IllegalStateException, NpamException;

    protected abstract V execute(DelegateStateMachine sm) throws OperationCanceledException, NpamException;

    protected abstract V onSuccess(DelegateStateMachine sm, V result);

    protected abstract V onError(DelegateStateMachine sm, Exception sourceEx) throws Exception;

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // Cancelling completes the future at once, which also runs done and posts the callback; a
        // task already running keeps running unless interrupted.
        return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        // A null unit selects the untimed get, so this waits until the task ends.
        return getResult(0, null);
    }

    @Override
    public V getResult(final long timeout, final TimeUnit unit)
        throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            return (unit == null) ? this.future.get() : this.future.get(timeout, unit);
        } catch (final CancellationException | InterruptedException | TimeoutException e) {
            // Cancellation, interruption and timeout all surface as OperationCanceledException, so
            // callers cannot tell them apart by type.
            throw new OperationCanceledException(e);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            }
            // Causes of the three declared types are rethrown as they are; any other cause, such
            // as an unchecked exception, is wrapped in AuthenticatorException.
            throw new AuthenticatorException(cause);
        }
    }
}
