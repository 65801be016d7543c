package com.draratro.snei.np.android.account.oauth.sso;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.SsoType;

/**
 * <p>Defines common API available for SSO account management implementation.</p>
 * <p>
 * Each instances of implementation classes must be able to be disposed,
 * after the implementation classes have been disposed, any API calls
 * on those objects must raise InvalidInstanceException
 * </p>
 */
public abstract interface SsoAccountApi {

    /**
     * Initiates adding an account.
     *
     * @param activity
     *            The Activity context to use for launching new sub-Activities
     * @param clientId
     *            client identifier
     * @param clientSecret
     *            client secret
     * @param redirectUri
     *            the URI the browser is sent back to
     * @param scope
     *            requested scope
     * @param accountType
     *            the service entity of the account
     * @param optionParams
     *            options passed along with the request
     * @param callback
     *            Callback to invoke when the request completes, null for no
     *            callback
     * @param handler
     *            Handler identifying the callback thread, null for the main
     *            thread
     * @return An AccountManagerFuture which resolves to a Bundle.
     */
    public abstract AccountManagerFuture<Bundle> addAccount(Activity activity,
                                                            String clientId,
                                                            String clientSecret,
                                                            String redirectUri,
                                                            String scope,
                                                            String accountType,
                                                            Bundle optionParams,
                                                            AccountManagerCallback<Bundle> callback,
                                                            Handler handler)
            throws PackageManager.NameNotFoundException, SecurityException,
                   InvalidInstanceException;

    /**
     * Attempts to retrieve user's authentication.
     *
     * @param interactive
     *            whether the sign in goes through the browser even when a refresh token is stored
     * @param activity
     *            The Activity context to use for launching new sub-Activities
     * @param clientId
     *            client identifier
     * @param clientSecret
     *            client secret
     * @param redirectUri
     *            the URI the browser is sent back to
     * @param scope
     *            requested scope
     * @param accountType
     *            the service entity of the account
     * @param optionParams
     *            options passed along with the request
     * @param callback
     *            Callback to invoke when the request completes, null for no
     *            callback
     * @param handler
     *            Handler identifying the callback thread, null for the main
     *            thread
     * @return An AccountManagerFuture which resolves to a Bundle.
     */
    public abstract AccountManagerFuture<Bundle> signIn(boolean interactive,
                                                        Activity activity,
                                                        String clientId,
                                                        String clientSecret,
                                                        String redirectUri,
                                                        String scope,
                                                        String accountType,
                                                        Bundle optionParams,
                                                        AccountManagerCallback<Bundle> callback,
                                                        Handler handler)
            throws PackageManager.NameNotFoundException, SecurityException,
                   InvalidInstanceException;

    /**
     * Removes an account.
     *
     * @param activity
     *            The Activity context to use for launching new sub-Activities
     * @param clientId
     *            client identifier
     * @param scope
     *            requested scope
     * @param callback
     *            Callback to invoke when the request completes, null for no
     *            callback
     * @param handler
     *            Handler identifying the callback thread, null for the main
     *            thread
     * @return An AccountManagerFuture which resolves to a Boolean indicating if
     *         the account was deleted.
     */
    public abstract AccountManagerFuture<Boolean> removeAccount(
            Activity activity, String clientId, String scope,
            AccountManagerCallback<Boolean> callback, Handler handler)
            throws PackageManager.NameNotFoundException, SecurityException,
                   InvalidInstanceException;

    /**
     * Obtain token for current authenticated user.
     *
     * @param clientId
     *            client identifier
     * @param clientSecret
     *            client secret
     * @param redirectUri
     *            the URI the browser is sent back to
     * @param scope
     *            requested scope
     * @param accountType
     *            the service entity of the account
     * @param optionParams
     *            options passed along with the request
     * @param callback
     *            Callback to be invoked once auth-token become available.
     * @param handler
     *            Handler for invoking callback, or null if callback should be
     *            invoked on main thread.
     * @return AccountManagerFuture which resolves to a Bundle.
     */

    public abstract AccountManagerFuture<Bundle> getAuthToken(
            String clientId, String clientSecret,
            String redirectUri, String scope, String accountType,
            Bundle optionParams,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws PackageManager.NameNotFoundException, SecurityException,
                   InvalidInstanceException;
    
    /**
     * Obtain token for current authenticated user on behalf of another
     * application.
	 * 
     * @param clientId
     *            client identifier
     * @param clientSecret
     *            client secret
     * @param redirectUri
     *            the URI the browser is sent back to
     * @param scope
     *            requested scope
     * @param accountType
     *            the service entity of the account
     * @param optionParams
     *            options passed along with the request
     * @param packageName
     *            recipient app package name
     * @param appSignature
     *            recipient app signature hash
     * @param appId
     *            relying party identifier
     * @param callback
     *            Callback to be invoked once auth-token become available.
     * @param handler
     *            Handler for invoking callback, or null if callback should be
     *            invoked on main thread.
     * @return AccountManagerFuture which resolves to a Bundle.
     */

    public abstract AccountManagerFuture<Bundle> getAuthTokenForApp(
    					String clientId,
            			String clientSecret,
                        String redirectUri,
                        String scope,
                        String accountType,
                        Bundle optionParams,
                        String packageName,
                        String appSignature,
                        String appId,
                        AccountManagerCallback<Bundle> callback, Handler handler)
                                throws PackageManager.NameNotFoundException, SecurityException,
                                       InvalidInstanceException;
    

    /**
     * Creates an Intent for the given request type. The Intent can be used
     * with Activity.startActivityForResult() and its result received in
     * Activity#onActivityResult().
     *
     * @param pageId
     *            Identifies which page to open
     * @param param
     *            additional request data
     *
     * @return an Intent representing the request
     *
     * @throws PackageManager.NameNotFoundException
     *             Raised when package information cannot be found.
     * @throws InvalidInstanceException
     *             Thrown when this instance has been terminated in anyway.
     * @throws IllegalArgumentException
     *             Thrown when given "pageId" is incorrect.
     * @throws SecurityException
     *             Thrown when the caller does not have enough privileges to
     *             access to the requested operation
     * 
     */
    public abstract Intent createIntent(int pageId, Bundle param)
            throws PackageManager.NameNotFoundException,
                   SecurityException, InvalidInstanceException,
                   IllegalArgumentException;

	/**
	 * Get ssoType represented. 
	 * 
	 * @return the ssoType
	 */
	public abstract SsoType getSsoType();

    /**
     * Configure which account the implementation will be associated to.
     * @param accountId the user name
     * @return true if accountId is valid and was accepted, false otherwise.
     */
    public abstract boolean setAccountName(String accountId);

    /**
     * Obtain which account is being managed by the instance
     * @return account name
     */
    public abstract String getAccountName();

    /**
     * Obtain which application this instance connects to.
     * @return the identifier of application
     */
	public abstract String getAppId();

	/**
	 * dispose and subsequence API calls will not work
	 */
	public void dispose();
}
