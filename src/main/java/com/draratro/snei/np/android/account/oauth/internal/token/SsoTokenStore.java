/*
 * Holds the process's one signed-in account id, which PreferenceStore updates on write and clear;
 * access is synchronized so readers on any thread see the latest value.
 */
package com.draratro.snei.np.android.account.oauth.internal.token;

/**
 * The account that is signed in, for the whole process.
 */
public class SsoTokenStore {

    private static final SsoTokenStore INSTANCE = new SsoTokenStore();

    /**
     * The empty string stands for no signed-in account, so getAccountId never returns null.
     */
    private String accountId = "";

    public static SsoTokenStore getInstance() {
        return INSTANCE;
    }

    public synchronized String getAccountId() {
        return this.accountId;
    }

    public synchronized boolean configure(final String accountId) {
        // null is stored as the empty string; the method always returns true.
        this.accountId = (accountId == null) ? "" : accountId;
        return true;
    }
}
