package com.draratro.snei.np.android.account.oauth.sso;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.core.app.AppIdentifier;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.internal.execution.SsoOperation;
import com.draratro.snei.np.android.account.oauth.internal.execution.SsoResult;
import com.draratro.snei.np.android.account.oauth.internal.execution.StateController;
import com.draratro.snei.np.android.account.oauth.internal.future.NpamFutureTask;
import com.draratro.snei.np.android.account.oauth.internal.token.SsoTokenStore;
import com.draratro.snei.np.android.account.oauth.crypto.PreferenceStore;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.state.DelegateStateMachine;

import java.io.IOException;

/**
 * <p>An abstract class for implementations in this package. It contains
 * commonly used internal components and operation logic.</p>
 */
public abstract class BaseSsoAccountApi implements SsoAccountApi {

    /** application context **/
    private final Context appContext;

    /** default callback handler on the main looper **/
    private final Handler mainHandler;

    /** the user account this object is managing **/
    private String accountId;

    /** centralized execution control **/
    private final StateController controller;

    /** centralized state handling **/
    private final DelegateStateMachine state;

    /** persistent store for user settings and data **/
    private final PreferenceStore accountStore;

    /** cached application identifier **/
    private final String appId;

    /**
     * @param context which context this instance is running
     * @param eventCenter on which notification center, for sending callbacks
     */
    public BaseSsoAccountApi(final Context context, final SsoEventDispatcher eventCenter) {
        super();

        // The assert only runs when assertions are enabled; otherwise a null context fails on the
        // next line with a NullPointerException.
        assert (null != context);

        // Only the application context is kept, so this object never holds on to a passed
        // Activity.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(this.appContext.getMainLooper());
        this.accountId = null;
        this.accountStore = new PreferenceStore(context);
        // getContext() reads appContext, so this line must stay after appContext is assigned.
        this.appId = AppIdentifier.fromContext(getContext()).getAppId();

        // Every instance starts SignedOut. The controller wraps this same state machine, so the
        // state must be built first.
        this.state = new DelegateStateMachine(DelegateStateId.SignedOut, eventCenter);
        this.controller = new StateController(this.state);
    }

    /**
     * @return get context given in constructor
     */
    protected Context getContext() {
        return this.appContext;
    }

    /**
     * @param inputHandler  can be null
     * @return the Handler for callbacks, if input is null, return the main loop Handler
     */
    protected Handler resolveHandler(final Handler inputHandler) {
        // A null handler means callbacks go to the main looper.
        return (inputHandler == null) ? mainHandler : inputHandler;
    }

    /**
     * @return the persistent store of this object
     */
    protected PreferenceStore getStore() {
        return this.accountStore;
    }

    /**
     * @return get user which this instance is managing
     */
    protected String getAccountId() {
        return accountId;
    }

    /**
     * @param id which user this instance is going to do with
     */
    protected void setAccountId(final String id) {
        this.accountId = id;
    }

    /**
     * @param operation the user defined operation to do on this instance
     * @return the result of the operation
     */
    protected <V> SsoResult<V> execute(final SsoOperation<V> operation) {
        return this.controller.<V>execute(operation);
    }

    /**
     * @param task the task to run on the worker against this instance's state
     * @return the task, as the future of its result
     */
    protected <V> AccountManagerFuture<V> addAuthTask(final NpamFutureTask<V> task) {
        // The task starts at once against the shared state machine, and the task itself is handed
        // back as the future.
        task.start(this.state);
        return task;
    }

    /**
     * set if this instance is "closed"
     * @param busy true if is not allowed to do anything, false if ready to do anything
     */
    protected void setBusy(final boolean busy) {
        this.controller.setBusy(busy);
    }

    /**
     * @return the state this instance is working within
     */
    protected DelegateStateId getState() {
        return this.state.getState();
    }

    /**
     * make sure this instance is not disposed or invalidated
     * @throws InvalidInstanceException if this instance is dead
     */
    protected void ensureValid() throws InvalidInstanceException {
        // Disposed and Invalidated are the dead states; every other state passes.
        switch (this.state.getState()) {
            case Disposed:
            case Invalidated:
                throw new InvalidInstanceException();
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAppId() {
        return this.appId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // A second dispose does nothing, so the Disposed transition happens only once. After it
        // the controller is also marked busy.
        if (!DelegateStateId.Disposed.equals(getState())) {
            this.state.transitionTo(DelegateStateId.Disposed, null);
            this.setBusy(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setAccountName(final String accountId) {
        boolean result = false;

        try {
            ensureValid();

        } catch (final InvalidInstanceException e) {
            // On a dead instance this returns false instead of throwing.
            return result;
        }

        // A null or empty name returns false without touching the token store.
        if (!TextUtils.isEmpty(accountId)) {
            final SsoTokenStore secure = SsoTokenStore.getInstance();
            // The old name is read before configure() so a real change can be detected.
            final String before = secure.getAccountId();

            if (secure.configure(accountId)) {
                // The result depends only on configure(); the outcome of the sign-out operation
                // below does not change it.
                result = true;

                final String now = secure.getAccountId();
                // Only an actual change of account clears per-account data and signs out. Setting
                // the same name again leaves the state as it is.
                if (!before.equals(now)) {
                    execute(new SsoOperation<Void>() {

                        @Override
                        protected void checkState(final DelegateStateMachine state) throws IllegalStateException {
                            switch (state.getState()) {
                                case Disposed:
                                case Invalidated:
                                    throw new IllegalStateException(state.getState().name());
                                default:
                                    break;
                            }
                        }

                        @Override
                        protected Void doOperation(final DelegateStateMachine state) 
                            throws OperationCanceledException, IOException, AuthenticatorException {
                            // The cached account id is dropped so it is not carried over to the
                            // new account.
                            getStore().clearIfMismatch(now);
                            setAccountId(null);
                            return null;
                        }

                        @Override
                        protected Void onSuccess(final DelegateStateMachine state, final Void object) {
                            // Success and failure both end in SignedOut.
                            state.transitionTo(DelegateStateId.SignedOut, null);
                            return object;
                        }

                        @Override
                        protected Void onFailure(final DelegateStateMachine state, final Exception e) 
                            throws Exception {
                            state.transitionTo(DelegateStateId.SignedOut, null);
                            // The failure is rethrown after the state is reset.
                            throw e;
                        }
                    });

                } // if (!before.equals(now))

            } // if (secure.configure(accountId))

        } // if (!TextUtils.isEmpty(accountId))

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccountName() {
        // This reads the shared token store, not this instance's accountId field.
        return SsoTokenStore.getInstance().getAccountId();
    }

}
