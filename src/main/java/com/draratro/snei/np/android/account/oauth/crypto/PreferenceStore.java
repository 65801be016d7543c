/*
 * Stores refresh tokens under a key built from app, user, client, redirect URI and account type,
 * plus the last user of each app, in one private SharedPreferences file named after this class.
 * Every write and clear is committed synchronously, and putRefreshToken and clear also update the
 * process-wide SsoTokenStore so the signed-in account follows what is stored. clearIfMismatch
 * wipes everything when any stored user differs from the given account.
 */
package com.draratro.snei.np.android.account.oauth.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.snei.np.android.account.oauth.internal.token.SsoTokenStore;

import java.util.Map;

/**
 * Keeps the refresh tokens, and the last user of each app, in the app's private preferences.
 * Storing a token makes its user the signed-in account of SsoTokenStore; clearing forgets it.
 */
public class PreferenceStore {

    /**
     * Prefix of the per-app user entries; clearIfMismatch relies on it to tell user entries from
     * token entries.
     */
    private static final String USER_KEY = "user:";

    private final SharedPreferences preferences;

    public PreferenceStore(final Context context) {
        this.preferences = context.getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    private static String tokenKey(final String appId, final String userId, final String clientId,
                                   final String redirectUri, final String accountType) {
        // For example app "a", user "u", client "c", redirect "r" and type "t" give the key
        // "token:a|u|c|r|t".
        return "token:" + appId + "|" + userId + "|" + clientId + "|" + redirectUri + "|" + accountType;
    }

    public String getUserId(final String appId) {
        return this.preferences.getString(USER_KEY + appId, null);
    }

    public String getRefreshToken(final String appId, final String userId, final String clientId,
                                  final String redirectUri, final String accountType) {
        return this.preferences.getString(tokenKey(appId, userId, clientId, redirectUri, accountType), null);
    }

    public void putRefreshToken(final String appId, final String userId, final String clientId,
                                final String redirectUri, final String accountType, final String refreshToken) {
        // The user and the token go into one editor, so commit writes them together and blocks
        // until written.
        this.preferences.edit()
            .putString(USER_KEY + appId, userId)
            .putString(tokenKey(appId, userId, clientId, redirectUri, accountType), refreshToken)
            .commit();
        // Marks the stored user as the process's signed-in account, right after the write.
        SsoTokenStore.getInstance().configure(userId);
    }

    public void clear() {
        this.preferences.edit().clear().commit();
        // configure(null) leaves the signed-in account as the empty string.
        SsoTokenStore.getInstance().configure(null);
    }

    /**
     * Forgets everything when a stored user is another than the given account.
     */
    public void clearIfMismatch(final String accountId) {
        for (final Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            // A null accountId never equals a stored value, so then any stored user clears the
            // store.
            if (entry.getKey().startsWith(USER_KEY) && !entry.getValue().equals(accountId)) {
                this.preferences.edit().clear().commit();
                return;
            }
        }
    }
}
