/*
 * Builds the address of an account web page on the current OAuthClient environment's auth host,
 * from a page id, the app id and a pre-encoded query. encodeParams turns a Bundle into that
 * encoded query, and isValidPageId says which ids buildPageUri can take.
 */
package com.draratro.snei.np.android.common;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.common.oauth.client.OAuthClient;

/**
 * The account web pages that an app can open, by page id.
 */
public class PageUriBuilder {

    /**
     * Page ids are indexes into this array, so valid ids are 0, 1 and 2.
     */
    private static final String[] PAGES = {"account", "security", "privacy"};

    public static boolean isValidPageId(final int pageId) {
        return pageId >= 0 && pageId < PAGES.length;
    }

    public static String encodeParams(final Bundle params) {
        final Uri.Builder query = new Uri.Builder();
        if (params != null) {
            for (final String key : params.keySet()) {
                // Each value becomes text through String.valueOf, so a null value is sent as
                // "null".
                query.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }
        return query.build().getEncodedQuery();
    }

    public static Uri buildPageUri(final int pageId, final String encodedParams, final String appId) {
        // appId is encoded here while encodedParams is appended as it is, since it is expected to
        // be encoded already; for page 1, app "a b" and "x=1" the query is app_id=a%20b&x=1 on
        // page "security".
        final String query = "app_id=" + Uri.encode(appId) + (encodedParams == null ? "" : "&" + encodedParams);
        // An id that fails isValidPageId throws ArrayIndexOutOfBoundsException here.
        return Uri.parse("https://auth." + OAuthClient.getEnv() + ".ac.playstation.net/2.0/pages/" + PAGES[pageId] + "?" + query);
    }
}
