/*
 * Subclasses the imported OAuth BrowserActivity with no added behaviour, since onCreate only calls
 * the superclass.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.BrowserActivity;

public class CompanionUtilBrowserActivity extends BrowserActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
