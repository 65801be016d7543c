package com.draratro.snei.np.android.common.oauth.authgw.lib;

/**
 * The authgateway exception.
 *
 */
public class AuthGatewayException extends Exception {

    private static final long serialVersionUID = -3528717972558052938L;

    /**
     * @param cause the cause
     */
    public AuthGatewayException(Throwable cause) {
        // sendRequest uses this form to wrap I/O failures. AuthTokenHelper keeps only the cause.
        super(cause);
    }

    /**
    * Constructor.
    * @param message Error message.
    */
   public AuthGatewayException(String message) {
       super(message);
   }
}
