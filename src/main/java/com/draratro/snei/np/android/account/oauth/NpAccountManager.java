/*
 * Builds an account manager on an SsoAccountApi made by SsoAccountApiFactory, after checking that
 * the requested capability version is offered. Sign-in, sign-out and the SSO type are forwarded to
 * that api, which returns futures that finish through the caller's callback and handler. Account
 * events reach the listener through an SsoEventDispatcher bound to the handler given to get.
 * setEnv changes the process-wide OAuthClient environment, so it affects every instance and every
 * later request, not only this one.
 */
package com.draratro.snei.np.android.account.oauth;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.draratro.snei.np.android.account.oauth.sso.SsoAccountApi;
import com.draratro.snei.np.android.account.oauth.sso.SsoAccountApiFactory;
import com.draratro.snei.np.android.account.oauth.sso.SsoEventDispatcher;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;

/**
 * The account manager that apps use: signs in, signs in as another account and signs out through an
 * SsoAccountApi, and tells the listener about account events.
 */
public class NpAccountManager {

    /** the capability version this library offers */
    private static final int APK_CAPABILITY_VERSION = 1;

    /**
     * DelegateStateMachine dispatches ACCOUNT_SIGNED_OUT on a SignedIn to SignedOut move and
     * INSTANCE_INVALIDATED on entering Invalidated from another state.
     */
    public enum SsoEventType {
        ACCOUNT_SIGNED_OUT, INSTANCE_INVALIDATED
    }

    private final Context context;
    private final SsoAccountApi api;

    private NpAccountManager(final Context context, final SsoAccountApi api) {
        this.context = context;
        this.api = api;
    }

    public static NpAccountManager get(final Context context, final int requiredApkCapabilityVersion,
                                       final OnExternalSsoEventListener listener, final Handler handler)
        throws InsufficientApkCapabilityException {
        // Only version 1 is offered, so a request for 0 or 1 passes and a request for 2 throws
        // before any api or dispatcher is made.
        if (requiredApkCapabilityVersion > APK_CAPABILITY_VERSION) {
            throw new InsufficientApkCapabilityException("capability " + requiredApkCapabilityVersion + " is not offered");
        }
        final SsoEventDispatcher dispatcher = new SsoEventDispatcher(listener, handler);
        // The dispatcher is shared with the api, so events from this instance go to this listener
        // on this handler; the third argument is passed as 0.
        return new NpAccountManager(context, new SsoAccountApiFactory().createApi(context, dispatcher, 0));
    }

    /**
     * @param interactive true to sign in through the browser even when a refresh token is stored
     */
    public AccountManagerFuture<Bundle> signIn(final boolean interactive, final Activity activity, final String clientId,
                                               final String clientSecret, final String scope, final String redirectUri,
                                               final String serviceEntity, final Bundle extraQueries,
                                               final AccountManagerCallback<Bundle> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, InvalidInstanceException {
        // The api gets all arguments and returns the future; with interactive false the javadoc
        // above says a stored refresh token may be used instead of the browser.
        return this.api.signIn(interactive, activity, clientId, clientSecret, redirectUri, scope, serviceEntity,
            extraQueries, callback, handler);
    }

    public AccountManagerFuture<Bundle> signInAsAnotherAccount(final Activity activity, final String clientId,
                                                               final String clientSecret, final String scope,
                                                               final String redirectUri, final String serviceEntity,
                                                               final Bundle extraQueries,
                                                               final AccountManagerCallback<Bundle> callback,
                                                               final Handler handler)
        throws PackageManager.NameNotFoundException, InvalidInstanceException {
        // Forcing interactive to true makes the browser open even when a refresh token is stored,
        // which is what lets a different account sign in.
        return signIn(true, activity, clientId, clientSecret, scope, redirectUri, serviceEntity, extraQueries,
            callback, handler);
    }

    public AccountManagerFuture<Boolean> signOut(final Activity activity, final String clientId, final String redirectUri,
                                                 final AccountManagerCallback<Boolean> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, InvalidInstanceException {
        // Signing out is carried out as removing the account through the api, whose future
        // resolves to a Boolean.
        return this.api.removeAccount(activity, clientId, redirectUri, callback, handler);
    }

    public SsoType getSsoType() {
        return this.api.getSsoType();
    }

    public String getDuid() {
        // The id is the device's Settings.Secure ANDROID_ID, read fresh on each call rather than
        // cached.
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean setEnv(final String npEnv) {
        // OAuthClient returns false and keeps the old environment for a null name or one with
        // characters other than lowercase letters, digits and hyphens.
        return OAuthClient.setEnv(npEnv);
    }

    public void dispose() {
        // After this the instance is handed to the api to close; its methods declare
        // InvalidInstanceException for use past that point.
        this.api.dispose();
    }
}
