package com.draratro.snei.np.android.account.oauth;

/**
 * Thrown when an instance is used after it was disposed or invalidated.
 */
public class InvalidInstanceException extends Exception {

    private static final long serialVersionUID = 2790154627139472371L;

    public InvalidInstanceException() {
    }
}
