/*
 * Maps an exception to the error Bundle that account futures resolve to, holding a reason code, an
 * AccountManager error code and the exception's text. Each known exception type sets its own
 * reason, and server, protocol and gateway types fold their own code into the low 16 bits of a
 * reason family through NpamErrorCodeMapper. Anything unmatched keeps the default reason and
 * ERROR_CODE_INVALID_RESPONSE.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.account.error.NpamErrorCodeMapper;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayNetworkException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayServerException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.common.oauth.exception.VersaNetworkException;
import com.draratro.snei.np.android.common.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.VersaServerException;

/**
 * Turns an exception into the error Bundle that a future resolves to.
 */
public class ErrorBundleUtil {

    /** the user cancelled */
    public static final int REASON_USER_CANCELED = 0x800F0001;

    public static Bundle toBundle(final Exception ex) {
        final Bundle bundle = new Bundle();
        // Defaults for any exception matched by no branch below, including a null argument.
        int reason = 0x80F000FF;
        int errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;

        // The first matching instanceof wins, so if one of these types extends another, moving a
        // branch changes the reason.
        if (ex instanceof OperationCanceledException) {
            reason = REASON_USER_CANCELED;
            errorCode = AccountManager.ERROR_CODE_CANCELED;
        } else if (ex instanceof NpamReasonCodeException) {
            // The exception already carries a full reason code, used unchanged.
            reason = ((NpamReasonCodeException) ex).getReasonCode();
        } else if (ex instanceof VersaServerException) {
            final VersaServerException server = (VersaServerException) ex;
            // For error code 4159, which is 0x103F, the reason is 0x8003103F, the same value as
            // NpamErrorCode.INVALID_GRANT, so requiresUserInteraction is true; bits above 16 of
            // the error code are dropped.
            reason = NpamErrorCodeMapper.map(0x80030000, server.getErrorCode());
            // Server failures also carry the HTTP status and the server's error fields for the
            // caller.
            bundle.putInt("ndb", server.getHttpStatusCode());
            bundle.putInt("Lqz", server.getErrorCode());
            bundle.putString("RhP", server.getError());
            bundle.putString("pob", server.getErrorDescription());
        } else if (ex instanceof VersaProtocolException) {
            final VersaProtocolException protocol = (VersaProtocolException) ex;
            // OAuthClient reports a body that is not JSON with primitive code 1, which gives
            // reason 0x80020001.
            reason = NpamErrorCodeMapper.map(0x80020000, protocol.getPrimitiveCode());
            bundle.putInt("ndb", protocol.getHttpStatusCode());
        } else if (ex instanceof VersaNetworkException || ex instanceof NpamAuthGatewayNetworkException) {
            // Network failures from both the OAuth server and the gateway share one reason and the
            // network error code.
            reason = 0x80010001;
            errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
        } else if (ex instanceof NpamAuthGatewayServerException) {
            reason = NpamErrorCodeMapper.map(0x80050000, ((NpamAuthGatewayServerException) ex).getErrorCode());
        } else if (ex instanceof NpamAuthGatewayProtocolException) {
            reason = NpamErrorCodeMapper.map(0x80040000, ((NpamAuthGatewayProtocolException) ex).getPrimitiveCode());
        } else if (ex instanceof IllegalArgumentException) {
            reason = 0x80F00001;
            errorCode = AccountManager.ERROR_CODE_BAD_ARGUMENTS;
        } else if (ex instanceof IllegalStateException) {
            // A StateController busy refusal is an IllegalStateException, so it lands here with
            // ERROR_CODE_BAD_REQUEST.
            reason = 0x80F00002;
            errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
        }

        // Every bundle, whatever the branch, carries a false boolean result, the reason under
        // "9qz", the error code and the message.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        bundle.putInt("9qz", reason);
        bundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        // String.valueOf includes the exception's class name, and gives "null" for a null
        // exception.
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(ex));
        return bundle;
    }
}
