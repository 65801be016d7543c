package com.draratro.snei.np.android.common.oauth.client;

import android.os.Bundle;

/**
 * The account part of an OAuth request: the service entity, the known account and extra query parameters.
 */
public class RequestParams {

    String accountType;
    String accountId;
    Bundle optionParams;

    public void setAccountType(final String accountType) {
        this.accountType = accountType;
    }

    public void setAccountId(final String accountId) {
        this.accountId = accountId;
    }

    public void setOptionParams(final Bundle optionParams) {
        this.optionParams = optionParams;
    }
}
