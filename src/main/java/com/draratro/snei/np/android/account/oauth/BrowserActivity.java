package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Opens the sign-in page ("GnH") in the browser, and answers the waiting task through its receiver
 * ("ZnJ"): RESULT_OK with the redirect URI ("MPc") once BrowserRedirectReceiverActivity hands it on,
 * or RESULT_CANCELED when the user comes back without one.
 */
public class BrowserActivity extends Activity {

    private ResultReceiver receiver;
    private boolean browserStarted;
    private String redirectUri;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.receiver = getIntent().getParcelableExtra("ZnJ");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.redirectUri = intent.getStringExtra("MPc");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.browserStarted) {
            this.browserStarted = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("GnH"))));
            return;
        }
        final Bundle result = new Bundle();
        if (this.redirectUri != null) {
            result.putString("MPc", this.redirectUri);
            this.receiver.send(RESULT_OK, result);
        } else {
            this.receiver.send(RESULT_CANCELED, result);
        }
        finish();
    }
}
