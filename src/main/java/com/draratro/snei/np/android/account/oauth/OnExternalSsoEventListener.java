package com.draratro.snei.np.android.account.oauth;

import android.os.Bundle;

/**
 * Receives the account events of an NpAccountManager.
 */
public interface OnExternalSsoEventListener {

    void onExternalSsoEvent(NpAccountManager.SsoEventType type, Bundle data);
}
