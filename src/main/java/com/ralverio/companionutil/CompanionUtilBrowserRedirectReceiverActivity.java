/*
 * Subclasses the imported OAuth BrowserRedirectReceiverActivity with no added behaviour, since its
 * onCreate only calls the superclass.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.BrowserRedirectReceiverActivity;

public class CompanionUtilBrowserRedirectReceiverActivity extends BrowserRedirectReceiverActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
