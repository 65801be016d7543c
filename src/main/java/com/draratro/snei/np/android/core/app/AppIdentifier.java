package com.draratro.snei.np.android.core.app;

import android.content.Context;

/**
 * Identifies the app that uses the library: its package name.
 */
public class AppIdentifier {

    private final String appId;

    private AppIdentifier(final String appId) {
        this.appId = appId;
    }

    public static AppIdentifier fromContext(final Context context) {
        return new AppIdentifier(context.getPackageName());
    }

    public String getAppId() {
        return this.appId;
    }
}
