package com.draratro.snei.np.android.account.oauth.sso;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.webbrowser.WebBrowserSsoAuthenticator;

/**
 * A helper class for constructing instances of SsoAccountApi defined in this package.
 */
public class SsoAccountApiFactory {
    
    /**
     * Creating an implementation of SsoAccountApi.
     * @param context              a Context (e.g. Activity, Service, or ContentProvider) that is used
     *                             by the created SsoAccountApi implementation
     * @param dispatcher           a notification center 
     * @param preservedForCompatExt value zero
     * @return                     an implemented object
     * @throws InsufficientApkCapabilityException
     *                             if the implementation cannot be created
     */
    public SsoAccountApi createApi(final Context context, final SsoEventDispatcher dispatcher, final int preservedForCompatExt) 
        throws InsufficientApkCapabilityException
    {
        // This always builds the web browser implementation; preservedForCompatExt is not used.
        // The dispatcher is passed through so this instance's events reach it.
        return new WebBrowserSsoAuthenticator(context, dispatcher);
    }
    
}
