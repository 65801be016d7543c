package com.draratro.snei.np.android.account.oauth;

/**
 * How the sign-in is carried out.
 */
public enum SsoType {
    WEB_BROWSER
}
