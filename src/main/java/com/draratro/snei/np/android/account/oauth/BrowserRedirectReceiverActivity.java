package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the browser's redirect to the app and hands the URI back to BrowserActivity.
 */
public class BrowserRedirectReceiverActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent(getPackageName() + ".NPAM_ACTION_BROWSER");
        intent.setPackage(getPackageName());
        intent.putExtra("MPc", getIntent().getDataString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
