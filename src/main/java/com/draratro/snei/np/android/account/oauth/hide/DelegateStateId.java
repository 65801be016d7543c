package com.draratro.snei.np.android.account.oauth.hide;

/**
 * The states of an account api instance.
 */
public enum DelegateStateId {
    /**
     * Declaration order fixes the ordinals 0 to 3.
     */
    SignedOut, SignedIn, Invalidated, Disposed
}
